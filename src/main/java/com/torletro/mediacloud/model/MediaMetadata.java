package com.torletro.mediacloud.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaMetadata
     extends JsonWrapper {

    private static final String TAG = "l";

    private String thumbnailUrl;

    public static MediaMetadata createEmpty() {
        return new MediaMetadata(new JSONObject());
    }

    public MediaMetadata(final JSONObject json) {
        super(json);
    }

    public final String getAlbumArtist() {
        final String artist = getString("albumArtist");
        // An empty or missing "albumArtist" falls back to "albumTitle", which may also be null.
        return ((!TextUtils.isEmpty(artist)) ? artist : getString("albumTitle"));
    }

    public final long getDurationMillis() {  // ms
        return getLong("duration") * 1000;
    }

    public final void setDuration(Long duration) {
        // Integer division truncates, so 90500 ms is stored as 90 seconds and reads back as 90000.
        super.put("duration", duration / 1000);
    }

    public final long getTakenDateMillis() {  // ms
        return getLong("takenDate") * 1000;  // sec -> ms
    }

    /**
     * Besides the seconds value, this stores the date split into year, month and day in the
     * device's default time zone. The same instant can therefore store a different day on a device
     * set to another zone.
     */
    public final void setTakenDate(final Long takenDate) {
        super.put("takenDate", takenDate / 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(takenDate);
        super.put("year", calendar.get(Calendar.YEAR));
        super.put("month", calendar.get(Calendar.MONTH) + 1);  // Calendar months are zero-based
        super.put("day", calendar.get(Calendar.DAY_OF_MONTH));
    }


    public final PlaylistType getPlaylistType() {
        // A missing "playlistType" makes fromValue throw IllegalArgumentException.
        final String typeName = getString("playlistType");
        return PlaylistType.fromValue(typeName);
    }

    /**
     * Returns null when "mediaList" is absent. An entry that can't be read as a string stays null,
     * so the result keeps the same length as the JSON array.
     */
    public final String[] getMediaList() {
        final JSONArray array = getArray("mediaList");
        if (array == null) {
            Log.w(MediaMetadata.TAG, "getMediaList but null.");
            return null;
        }
        final int length = array.length();
        final String[] result = new String[length];
        for (int i = 0; i < length; i++) {
            try {
                result[i] = array.getString(i);
            } catch (JSONException e) {
                Log.w(MediaMetadata.TAG, "array.getString[" + i + "] failed", e);
            }
        }
        return result;
    }

    /**
     * Resolved the same way as MediaItem.getUrl, but from "thumbPath": a non-empty cached value
     * first, then the prefixed path, else null.
     */
    public final String getThumbnailUrl() {
        if (!TextUtils.isEmpty(this.thumbnailUrl)) {
            return this.thumbnailUrl;
        }
        if (!TextUtils.isEmpty(getString("thumbPath"))) {
            return "http-cld://" + getString("thumbPath");
        }
        return null;
    }


    public final void setChildCount(int childCount) {
        super.put("childCount", childCount);
    }


    public final void setName(final String name) {
        super.put("name", name);
    }


    public final void setThumbPath(final String path) {
        super.put("thumbPath", path);
    }


    public final void setRefPath(final String path) {
        super.put("refPath", path);
    }


    public final void setTitle(final String title) {
        super.put("title", title);
    }


    public final void setArtist(final String artist) {
        super.put("artist", artist);
    }

    public final void setAlbumTitle(final String title) {
        super.put("albumTitle", title);
    }

    public final void setAlbumArtist(final String artist) {
        super.put("albumArtist", artist);
    }


    public final void setResolutionX(final Integer width) {
        super.put("resolutionX", width);
    }

    public final void setResolutionY(final Integer height) {
        super.put("resolutionY", height);
    }


    public final void setOrientation(final Integer degree) {
        super.put("orientation", degree);
    }


    public final void setFilePath(final String filePath) {
        super.put("filePath", filePath);
    }
}
