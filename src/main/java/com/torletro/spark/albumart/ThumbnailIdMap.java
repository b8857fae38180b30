/*
 * Collects the media ids found in a range of cursor rows and passes them to the inherited batch
 * lookup, which returns a map from media id to thumbnail path. The setters return this, so a
 * caller can chain the cursor, id column and bounds before calling queryThumbnails, as
 * VideoBrowser.queryRows does.
 */
package com.torletro.spark.albumart;

import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ThumbnailIdMap extends ThumbnailQuery {

    private static final String TAG11 = "i";

    protected Cursor cursor = null;
    /**
     * The value -1 means "not set" for this field and for both positions, and isConfigured rejects
     * any of them while they still hold -1.
     */
    protected int idColumn = -1;
    // Start position
    protected long startPosition = -1;
    // End position
    protected long endPosition = -1;

    public final ThumbnailIdMap setCursor(final Cursor cursor) {
        this.cursor = cursor;
        return this;
    }

    public final ThumbnailIdMap setIdColumn(final int idColumn) {
        this.idColumn = idColumn;
        return this;
    }

    public final ThumbnailIdMap setStartPosition(final long startPosition) {
        this.startPosition = startPosition;
        return this;
    }

    public final ThumbnailIdMap setEndPosition(final long endPosition) {
        this.endPosition = endPosition;
        return this;
    }

    @Override
    protected final boolean isConfigured() {
        // The base-class requirements are checked first, so a missing URI or resolver is reported
        // before the local fields.
        if (!super.isConfigured()) {
            return false;
        }
        if (this.cursor == null) {
            Log.e(TAG11, "Cursor has not been set");
            return false;
        }
        if (this.idColumn == -1) {
            Log.e(TAG11, "Column index of Id has not been set");
            return false;
        }
        if (this.startPosition == -1) {
            Log.e(TAG11, "Start position has not been set");
            return false;
        }
        if (this.endPosition == -1) {
            Log.e(TAG11, "End position has not been set");
            return false;
        }
        return true;
    }

    @Override
    protected final HashMap<Long, String> fetchThumbnails() {
        // Collect the media ids of the rows from startPosition up to endPosition
        int listSize = (int) (endPosition - startPosition);
        // An empty or reversed range returns null, not an empty map. For example, start 10 and end
        // 10 give a listSize of 0.
        if (listSize <= 0) {
            return null;
        }
        // The set drops repeated ids, so it can hold fewer than listSize entries.
        Set<Long> idSet = new HashSet<Long>(listSize);
        // Rows run from startPosition up to but not including endPosition. For example, start 5
        // and end 8 read rows 5, 6 and 7.
        cursor.moveToPosition((int) startPosition);
        long x = cursor.getLong(this.idColumn);
        idSet.add(x);
        for (int i = (int) startPosition + 1; i < endPosition; i++) {
            cursor.moveToPosition(i);
            x = cursor.getLong(this.idColumn);
            idSet.add(x);
        }
        return (queryThumbnailsInBatches(idSet));
    }
}
