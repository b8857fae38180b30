/*
 * Holds one audio or timed-text track as an immutable value. path is always set to the same string
 * as name, so a subtitle track's identity and its file are one value.
 */
package com.torletro.player;

/**
 * A selectable track of the playing video (audio or timed text) as the player menu lists it.
 */
public class MediaTrack {
    /** The engine's index of the track. */
    public final int trackId;
    /** What identifies the track across sessions: the subtitle file path, "" for "None". */
    public final String name;
    /** The text shown in the menu. */
    public final String label;
    /** MediaPlayer.TrackInfo track type (2 audio, 3 timed text). */
    public final int type;
    public final String mimeType;
    /** The file the track comes from. */
    public final String path;

    /**
     * The arguments come in a different order from the fields (name first, trackId last), so
     * callers must match them by position.
     */
    public MediaTrack(String name, String label, int type, String mimeType, int trackId) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.mimeType = mimeType;
        this.trackId = trackId;
        this.path = name;
    }
}
