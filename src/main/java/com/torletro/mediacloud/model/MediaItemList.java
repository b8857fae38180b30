/*
 * Builds a list of MediaItem wrappers from the "contents" array of a JSON object. It can also
 * start empty and grow through the add methods, which keep "totalSize" in the JSON equal to the
 * list length.
 */
package com.torletro.mediacloud.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaItemList
     extends JsonWrapper {

    private static final String TAG6;

    public final List<MediaItem> items;

    static {
        TAG6 = "e";
    }

    public MediaItemList() {
        this.items = new ArrayList();
    }

    public MediaItemList (final JSONObject json) {
        super(json);
        this.items = new ArrayList();
        final JSONArray contents = getArray("contents");
        if (contents != null &&
                contents.length() > 0) {
            // An entry that isn't a JSON object is logged and skipped, so the list can be shorter
            // than the array.
            for (int index = 0; index < contents.length(); ++index) {
                try {
                    final MediaItem item = new MediaItem(contents.getJSONObject(index));
                    this.items.add(item);
                } catch (final JSONException e) {
                    Log.w(MediaItemList.TAG6, "Wrap metadata(" + index + ") failed", e);
                }
            }
        }
    }

    public final void addItem(final MediaItem item) {
        if (item != null) {
            this.items.add(item);
            super.put("totalSize", this.items.size());
        }
    }

    /**
     * source must not be null. Its items are appended in order, and duplicates are kept.
     */
    public final void addAllItems(final MediaItemList source) {
        if (source.items != null) {
            this.items.addAll(source.items);
            super.put("totalSize", this.items.size());
        }
    }
}
