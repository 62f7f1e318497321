/*
 * Reads a track's tags from an asset's file descriptor on the background thread, then hands the
 * first four tag values to the listener on the main thread unless the task was cancelled.
 */
package com.qualaro.alsharaoui;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor, which it closes when done.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final TrackInfoTask.Listener listener;

    AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // A missing or null descriptor skips the retriever and returns the empty tags.
        AssetFileDescriptor afd = params.length > 0 ? params[0] : null;
        if (afd == null) {
            return emptyTags();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's slice of the file behind the
            // descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return emptyTags();
        } finally {
            // The retriever is released and the descriptor closed on every path, including after a
            // failed read.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (!isCancelled() && listener != null) {
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
