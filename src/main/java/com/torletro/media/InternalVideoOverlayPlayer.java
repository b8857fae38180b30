/*
 * Starts, stops and releases an overlay driver, and hands out the timed text renderer it feeds.
 */
package com.torletro.media;

/**
 * Drives a VideoOverlayView from a player's position while the engine has no presenter of its
 * own (the Android player path).
 */
public interface InternalVideoOverlayPlayer {
    CLTimedTextRenderer getTimedTextRenderer();

    void start();

    void stop();

    void release();
}
