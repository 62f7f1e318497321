package com.qualaro.alsharaoui;

/**
 * Shows the track info dialog with only this item's title and description; the other track fields
 * are emptied.
 */
final class Audio159150_ShowItemInfo implements Runnable {
   final Audio159150 audio;
   final AudioItem item;

   Audio159150_ShowItemInfo(Audio159150 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio159150.DIALOG_TRACK_INFO_PROGRESS);
      Audio159150.clearPendingTask(this.audio);
      Audio159150.clearPendingItem(this.audio);
      // The fields are set before the dialog is shown.
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio159150.resetTrackInfoScroll(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio159150.DIALOG_TRACK_INFO);
   }
}
