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
      // Dialog 3 is removed before dialog 2 is shown.
      this.audio.removeDialog(3);
      Audio159150.clearPendingTask(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      // A null info clears artist, album and year, so no values from an earlier track remain.
      if(info != null) {
         Audio159150 activity = this.audio;
         String value = info.artist;
         activity.trackInfoArtist = value;
         activity = this.audio;
         value = info.album;
         activity.trackInfoAlbum = value;
         activity = this.audio;
         value = info.year;
         activity.trackInfoYear = value;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // The shoutcast field is always cleared on this path.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio159150.resetTrackInfoScroll(this.audio);
      // The fields and the flag are all set before showDialog(2) is called.
      this.audio.showingTrackInfo = true;
      Audio159150.clearPendingItem(this.audio);
      this.audio.showDialog(2);
   }
}
