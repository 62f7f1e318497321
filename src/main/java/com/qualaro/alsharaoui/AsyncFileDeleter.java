package com.qualaro.alsharaoui;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the listener on the main thread whether the file
 * is gone. Run as {@code new AsyncFileDeleter(listener).execute(path)}.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    /**
     * Hears whether the deletion succeeded.
     */
    public interface Listener {
        void onFileDeleted(boolean success);
    }

    private final Listener listener;

    public AsyncFileDeleter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Deletes every given path; true when all of them are gone afterwards (a missing file counts
     * as gone), false for an empty path.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        if ((paths == null) || (paths.length == 0)) {
            return false;
        }
        boolean success = true;
        for (String path : paths) {
            if ((path == null) || path.isEmpty()) {
                success = false;
                continue;
            }
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onFileDeleted((success != null) && success);
        }
    }
}
