/*
 * Holds one browsed media entry as public fields with defaults. The no-argument constructor only
 * marks the item selected. The other constructor parses a JSON object string, reading each key
 * through helpers that turn a missing key into null, 0 or false. It derives type and isVideoFile
 * from the "type" key.
 */
package com.torletro.browser;

import com.torletro.mediasource.MediaSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaItem {
    public int index = -1;
    public String itemId = "";
    public String title = "";
    public String thumbPath = "";
    public String filePath = "";
    public MediaSource mediaSource = null;
    public int estimatedSize = 0;
    public boolean isTranscoding = false;
    public int childCount = 0;
    public String duration = "";
    public boolean isSelected = false;
    public boolean isLoaded = false;
    public int folderCount = 0;
    public String type = "";
    public boolean isVideoFile = false;

    /**
     * Returns null instead of throwing when getString fails, for example on an absent key, so the
     * constructor needs no try per field.
     */
    private static String getJsonString(JSONObject jsonData, String name) {
        try {
            return jsonData.getString(name);
        } catch (JSONException e) {
            return null;
        }
    }

    private static int getJsonInt(JSONObject jsonData, String name) {
        try {
            return jsonData.getInt(name);
        } catch (JSONException e) {
            return 0;
        }
    }

    private static boolean getJsonBoolean(JSONObject jsonData, String name) {
        try {
            return jsonData.getBoolean(name);
        } catch (JSONException e) {
            return false;
        }
    }

    public MediaItem() {
        isSelected = true;
    }

    public MediaItem(String jsonStr) {
        // An empty string leaves every field at its default, including isSelected as false.
        if (jsonStr.equals(""))
            return;
        try {
            JSONObject jsonData = new JSONObject(jsonStr);
            // A missing key stores null here, replacing the empty-string default.
            itemId = getJsonString(jsonData, "itemId");
            title = getJsonString(jsonData, "title");
            thumbPath = getJsonString(jsonData, "thumbPath");
            filePath = getJsonString(jsonData, "filePath");
            mediaSource = MediaSource.fromString(getJsonString(jsonData, "mediaSource"));
            estimatedSize = getJsonInt(jsonData, "estimatedSize");
            isTranscoding = getJsonBoolean(jsonData, "isTranscodingByPDVDDMS");
            childCount = getJsonInt(jsonData, "childCount");
            duration = getJsonString(jsonData, "duration");
            isLoaded = false;
            folderCount = getJsonInt(jsonData, "folderCount");
            // A missing type becomes "unknown", so isVideoFile is true only when the key holds
            // exactly "video_file".
            type = getJsonString(jsonData, "type") == null ? "unknown" : getJsonString(jsonData,
                    "type");
            isVideoFile = type != null && type.equals("video_file");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
