package com.qualaro.alsharaoui;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info for the info dialog. The activity keeps the running
 * one in a single field so it can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * The retriever's title, album, artist and year in that order; a missing tag gives "".
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /** Four empty fields, for a file whose tags cannot be read. */
    static String[] emptyTags() {
        return new String[]{"", "", "", ""};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to do
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
