/*
 * Turns the "contents" array of a JSON object into MediaMetadata wrappers, one per object entry. A
 * missing or empty array leaves the list empty.
 */
package com.torletro.mediacloud.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataList
     extends JsonWrapper {

    private static final String TAG5;

    public final List<MediaMetadata> items;

    static {
        TAG5 = "d";
    }

    public MetadataList(final JSONObject json) {
        super(json);
        this.items = new ArrayList();
        final JSONArray contents = getArray("contents");
        if (contents != null &&
            contents.length() > 0) {
            // A non-object entry is logged with its index and skipped, so positions in items can
            // differ from positions in the array.
            for (int index = 0; index < contents.length(); ++index) {
                try {
                    final MediaMetadata item = new MediaMetadata(contents.getJSONObject(index));
                    this.items.add(item);
                } catch (final JSONException e) {
                    Log.w(MetadataList.TAG5, "Wrap metadata(" + index + ") failed", e);
                }
            }
        }
    }
}
