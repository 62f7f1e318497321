package com.qualaro.alsharaoui;

/**
 * A looked-up track, which carries its info.
 */
final class Track extends TrackInfo {
}
