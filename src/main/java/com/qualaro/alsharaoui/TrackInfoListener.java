/*
 * Callback that receives a track's looked-up artist, album and year.
 */
package com.qualaro.alsharaoui;

interface TrackInfoListener {
    void onTrackInfoReady(TrackInfo info);
}
