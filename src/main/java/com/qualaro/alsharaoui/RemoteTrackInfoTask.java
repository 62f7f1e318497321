/*
 * Fetches the tags of one track off the main thread: doInBackground opens the given URI with
 * MediaMetadataRetriever and reads its tags, and onPostExecute passes the first four tag values to
 * the listener. Any read failure yields emptyTags() instead of an exception.
 */
package com.qualaro.alsharaoui;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track by its URI; a track that cannot be read reports empty fields.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {

    private final TrackInfoTask.Listener listener;

    RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        // Only the first parameter is used. With no parameter, or an empty one, the retriever is
        // never created.
        String uri = params.length > 0 ? params[0] : null;
        if (uri == null || uri.length() == 0) {
            return emptyTags();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed. A source that cannot be opened throws a
            // RuntimeException, which the catch turns into empty tags.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return emptyTags();
        } finally {
            // Runs on success and failure alike, so the retriever is always handed to release.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (!isCancelled() && listener != null) {
            // The tag array must hold at least four entries. A cancelled task or a null listener
            // gets no callback.
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
