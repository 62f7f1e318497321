package com.qualaro.alsharaoui;

/**
 * Shows dialog 2 with only this item's title and description; the other track fields are emptied.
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
      this.audio.removeDialog(3);
      Audio159150.clearPendingTask(this.audio);
      Audio159150.clearPendingItem(this.audio);
      // The fields are set before showDialog(2) runs.
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio159150.resetTrackInfoScroll(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
