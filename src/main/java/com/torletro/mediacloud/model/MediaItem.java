/*
 * Wraps one media entry from the listing. It exposes the entry's action, type, times and sync
 * flag, plus a MediaMetadata built from its nested "tags" object. Title and name are read from the
 * tags first and fall back to the entry's path.
 */
package com.torletro.mediacloud.model;

import android.text.TextUtils;

import org.json.JSONObject;

import com.torletro.mediacloud.util.PathUtils;

public final class MediaItem
     extends JsonWrapper {

    private String url;
    public final MediaMetadata metadata;
    public int count;

    public MediaItem(final JSONObject json) {
        super(json);
        final JSONObject tags = getObject("tags");
        // A missing "tags" object still yields empty metadata, so the metadata getters work
        // without a null check.
        this.metadata = ((tags == null) ? MediaMetadata.createEmpty() : new MediaMetadata(tags));
    }

    public final ActionType getAction() {
        // A missing "action" gives null here, which fromValue rejects with
        // IllegalArgumentException.
        final String actionName = getString("action");
        return ActionType.fromValue(actionName);
    }

    public final long getModifiedTime() {  // ms
        // The stored value is in seconds, so 1700 becomes 1700000; a missing key gives 0.
        return getLong("modified") * 1000;
    }

    public final MediaType getMediaType() {
        final String typeName = getString("mediaType");
        return MediaType.fromValue(typeName);
    }

    public final PlaylistType.SyncState getSyncState() {
        // A missing "isSync" reads as 0, which maps to UNSYNC.
        return PlaylistType.SyncState.fromCode(getInt("isSync"));
    }

    public final void setSyncState(final PlaylistType.SyncState state) {
        super.put("isSync", state.code);
    }

    /**
     * Prefers the tag title over the tag name; getName uses the opposite order with the same path
     * fallback.
     */
    public final String getTitle() {
        // 1. Tag title
        final String title = this.metadata.getString("title");
        if (title != null) {
            return title;
        }
        // 2. Tag name
        final String name = this.metadata.getString("name");
        if (name != null) {
            return name;
        }
        // 3. Path last file name / Path folder name
        final String path = getString("path");
        if (PathUtils.isFilePath(path)) {
            return PathUtils.getFileName(path);
        } else {
            return PathUtils.getLastFolderName(path);
        }
    }

    public final String getName() {
        // 1. Tag name
        final String name = this.metadata.getString("name");
        if (name != null) {
            return name;
        }
        // 2. Tag title
        final String title = this.metadata.getString("title");
        if (title != null) {
            return title;
        }
        // 3. Path last file name / Path folder name
        final String path = getString("path");
        if (PathUtils.isFilePath(path)) {
            return PathUtils.getFileName(path);
        } else {
            return PathUtils.getLastFolderName(path);
        }
    }

    public final String getUrl() {
        if (!TextUtils.isEmpty(this.url)) {
            return this.url;
        }
        if (!TextUtils.isEmpty(getString("path"))) {
            return "http-cld://" + getString("path");
        }
        return null;
    }

    /**
     * A null action leaves any stored action unchanged.
     */
    public final void setAction(final ActionType action) {
        if (action != null) {
            super.put("action", action.value);
        }
    }
}
