/*
 * Carries one audio-table row from the cursor read to later use. Every column stays a string, so
 * numbers such as size or duration are parsed by whoever reads them.
 */
package com.torletro.spark.albumart;

/**
 * One row of the audio table, kept as the strings the cursor returned. The duration may be filled
 * in later from a probe.
 */
final class MediaRecord {
    final String id;
    final String title;
    final String album;
    final String albumId;
    final String data;
    final String size;
    /**
     * The only field that is not final, so a probed duration can replace the cursor's value after
     * construction.
     */
    String duration;
    final String mimeType;
    final String artist;
    final String displayName;
    final String trackId;
    final String isMusic;

    MediaRecord(String id, String title, String album, String albumId, String data, String size,
                String duration, String mimeType, String artist, String displayName, String trackId,
                String isMusic) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.albumId = albumId;
        this.data = data;
        this.size = size;
        this.duration = duration;
        this.mimeType = mimeType;
        this.artist = artist;
        this.displayName = displayName;
        this.trackId = trackId;
        this.isMusic = isMusic;
    }
}
