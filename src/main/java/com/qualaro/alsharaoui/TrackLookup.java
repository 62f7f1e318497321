package com.qualaro.alsharaoui;

/**
 * Looks up a track's info; only its result listener is used.
 */
interface TrackLookup {

    interface ResultListener {
        void onItemLoaded(Track track);

        void onLoadError(String html, int code);
    }
}
