package com.torletro.media.extra;

/**
 * Marks an engine that plays a DVD-Video directory.
 */
public interface DVDPlayer {
}
