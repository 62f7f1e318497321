package com.qualaro.alsharaoui;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports the failure in a long toast.
 */
final class Audio159150_TrackInfoFailure implements Runnable {
   final Audio159150 audio;

   Audio159150_TrackInfoFailure(Audio159150 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio159150.DIALOG_TRACK_INFO_PROGRESS);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
