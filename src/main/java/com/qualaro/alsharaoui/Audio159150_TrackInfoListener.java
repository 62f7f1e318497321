package com.qualaro.alsharaoui;

final class Audio159150_TrackInfoListener implements TrackInfoListener {
   final Audio159150 audio;
   final AudioItem item;

   Audio159150_TrackInfoListener(Audio159150 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoReady(TrackInfo info) {
      // The progress dialog is removed before the track info dialog is shown.
      this.audio.removeDialog(Audio159150.DIALOG_TRACK_INFO_PROGRESS);
      Audio159150.clearPendingTask(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      // A null info clears artist, album and year, so no values from an earlier track remain.
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // The shoutcast field is always cleared on this path.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio159150.resetTrackInfoScroll(this.audio);
      // The fields and the flag are all set before the dialog is shown.
      this.audio.showingTrackInfo = true;
      Audio159150.clearPendingItem(this.audio);
      this.audio.showDialog(Audio159150.DIALOG_TRACK_INFO);
   }
}
