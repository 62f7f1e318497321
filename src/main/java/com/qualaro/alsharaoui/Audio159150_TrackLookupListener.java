/*
 * Receives the result of a track lookup for one audio item: a loaded track goes to the activity's
 * info display, and the returned page is kept for error codes -3 and -1.
 */
package com.qualaro.alsharaoui;

final class Audio159150_TrackLookupListener implements TrackLookup.ResultListener {
   final Audio159150 audio;
   final AudioItem item;

   Audio159150_TrackLookupListener(Audio159150 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onItemLoaded(Track track) {
      Audio159150.showLoadedTrackInfo(this.audio, this.item, track);
   }

   /**
    * Any other code is ignored, and lastBadHtml keeps its earlier value.
    */
   @Override
   public final void onLoadError(String html, int code) {
      // Keep the returned page for the error codes -3 and -1
      if(code == -3 || code == -1) {
         this.audio.lastBadHtml = html;
      }

   }
}
