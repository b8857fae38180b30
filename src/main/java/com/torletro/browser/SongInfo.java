/*
 * Parses one JSON record into public song fields, each starting at a default. A missing or
 * mistyped key gives null for strings, 0 for ints and false for booleans, so string fields can end
 * up null rather than empty. Malformed JSON is logged and leaves every field at its default, while
 * position is never read here and is left for callers to set.
 */
package com.torletro.browser;

import com.torletro.mediasource.MediaSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class SongInfo {
    public int position = -1;
    public String itemId = "";
    public String title = "";
    public String album = "";
    public String artist = "";
    public String thumbPath = "";

    public String genre = "";
    public int songTrackId = 0;
    public String filePath = "";
    public String parentTitle = "";
    public String parentId = "";
    public MediaSource mediaSource = null;
    public int estimatedSize = 0;
    public int childCount = 0;
    public boolean isTranscoding = false;
    public String duration = "";
    public boolean loaded = false;
    public int folderCount = 0;

    public String type = "";
    public boolean isMusicFile = false;

    public SongInfo(String itemJson) {
        // An empty string keeps all defaults; a null argument throws NullPointerException on this
        // call.
        if (itemJson.equals("")) return;
        try {
            JSONObject itemObject = new JSONObject(itemJson);
            itemId = getJsonString(itemObject, "itemId");
            title = getJsonString(itemObject, "title");
            album = getJsonString(itemObject, "album");
            artist = getJsonString(itemObject, "artist");
            thumbPath = getJsonString(itemObject, "thumbPath");
            genre = getJsonString(itemObject, "genre");
            // The JSON key is "songTrackID", spelled differently from the field.
            songTrackId = getJsonInt(itemObject, "songTrackID");
            filePath = getJsonString(itemObject, "filePath");
            parentTitle = getJsonString(itemObject, "parentTitle");
            mediaSource = MediaSource.fromString(getJsonString(itemObject, "mediaSource"));
            parentId = getJsonString(itemObject, "parentId");
            estimatedSize = getJsonInt(itemObject, "estimatedSize");
            isTranscoding = getJsonBoolean(itemObject, "isTranscodingByPDVDDMS");
            childCount = getJsonInt(itemObject, "childCount");
            duration = getJsonString(itemObject, "duration");

            loaded = false;
            folderCount = getJsonInt(itemObject, "folderCount");
            type = getJsonString(itemObject, "type");
            // A missing type key becomes "unknown", and isMusicFile is true only for the exact
            // type "music_file".
            if(type == null) type = "unknown";
            isMusicFile = type != null && type.equals("music_file");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null instead of throwing when the key is absent or cannot be read as a string.
     */
    private static String getJsonString(JSONObject obj, String key) {
        try {
            return obj.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns 0 when the key is absent or not numeric, so a real 0 and a missing value look the
     * same.
     */
    private static int getJsonInt(JSONObject obj, String key) {
        try {
            return obj.getInt(key);
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Returns false when the key is absent or not a boolean.
     */
    private static boolean getJsonBoolean(JSONObject obj, String key) {
        try {
            return obj.getBoolean(key);
        } catch (JSONException e) {
            return false;
        }
    }
}
