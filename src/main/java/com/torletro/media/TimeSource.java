/*
 * Contract of a media clock: read the position and move it, both in microseconds.
 */
package com.torletro.media;

/**
 * A media clock in microseconds.
 */
interface TimeSource {
    long getCurrentPosition();

    void seekTo(long timeUs);
}
