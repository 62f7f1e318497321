package com.qualaro.alsharaoui;

/**
 * How tracks are played.
 */
enum PlayerType {
    STREAM
}
