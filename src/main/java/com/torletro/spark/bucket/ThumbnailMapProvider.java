/*
 * Extends ThumbnailQuery so that a thumbnail lookup covers a given bucket list: isConfigured also
 * requires buckets to be set, and fetchThumbnails passes the set of bucket ids to
 * queryThumbnailsInBatches. BucketCache sets buckets directly before calling queryThumbnails.
 */
package com.torletro.spark.bucket;

import android.util.Log;

import com.torletro.spark.albumart.ThumbnailItem;
import com.torletro.spark.albumart.ThumbnailQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ThumbnailMapProvider extends ThumbnailQuery {
    private static final String TAG = "b";
    ArrayList<ThumbnailItem> buckets = null;

    @Override
    public final boolean isConfigured() {
        if (!super.isConfigured()) {
            return false;
        }

        if (buckets == null) {
            Log.e(TAG, "Bucket list has not been set");
            return false;
        }

        return true;
    }

    @Override
    public final HashMap<Long, String> fetchThumbnails() {
        if (buckets == null || buckets.size() == 0) {
            return null;
        }

        // Duplicate ids collapse, so ids 4, 4, 9 give {4, 9}; an empty or unset list returns null.
        Set<Long> bucketIds = new HashSet<>(buckets.size());
        bucketIds.add(buckets.get(0).id);
        for (int i = 1; i < buckets.size(); i++) {
            bucketIds.add(buckets.get(i).id);
        }
        return queryThumbnailsInBatches(bucketIds);
    }
}
