/*
 * Builds and caches lists of ThumbnailItem buckets from MediaStore queries, keyed by a
 * caller-supplied cache key, and fills in thumbnail names for slices of those lists on demand.
 * createBuckets and createBucketsFiltered run a cursor query, collapse adjacent rows that share a
 * bucket id into one item, attach thumbnails from a ThumbnailMapProvider and store the result, so
 * a later call with the same key returns the same list object until the cache is cleared. The
 * getBucketRange methods then walk a range of such a list and let an ItemProcessor resolve missing
 * names through a ContentResolver or the thumbnail path cache. One static lock guards the map and
 * every build or range pass. Once registerMediaObservers has run, any audio, video or image change
 * empties the map.
 */
package com.torletro.spark.bucket;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.content.ExtendMediaManager;
import com.torletro.mediacloud.util.PathUtils;
import com.torletro.spark.albumart.AlbumArtUris;
import com.torletro.spark.albumart.ThumbnailCursorMapper;
import com.torletro.spark.albumart.ThumbnailItem;
import com.torletro.util.AlbumArtUtils;
import com.torletro.util.FileNames;
import com.torletro.util.ReflectiveLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class BucketCache {
    private static String TAG = "a";
    /**
     * Held for the whole of each build and range pass, so a slow MediaStore query blocks cache
     * reads and clears from other threads.
     */
    private static final Object lock = new Object();
    /**
     * Maps each cache key to the list built for it; the same lists are handed to callers and later
     * changed in place by the range methods.
     */
    private static Hashtable<String, ArrayList<ThumbnailItem>> bucketCache = new Hashtable<>();
    /**
     * First bucket id found with the label "<unknown>" while building an artist_id list in
     * createBucketsFiltered; it stays -1 until then, and nothing here sets it back, not even
     * clearCache.
     */
    private static int unknownArtistIndex = -1;

    public static int getUnknownArtistIndex() {
        return unknownArtistIndex;
    }

    /**
     * MediaObserverRegistry.init must have run first, since getInstance returns null otherwise and
     * the first register call would throw. Each of the three listeners drops every cached list, so
     * the next build queries MediaStore again.
     */
    public static void registerMediaObservers() {
        MediaObserverRegistry registry = MediaObserverRegistry.getInstance();

        registry.registerAudioObserver(new ChangeListener() {
            @Override
            public void onChange() {
                clearCache();
            }
        });

        registry.registerVideoObserver(new ChangeListener() {
            @Override
            public void onChange() {
                clearCache();
            }
        });

        registry.registerImageObserver(new ChangeListener() {
            @Override
            public void onChange() {
                clearCache();
            }
        });
    }

    public static void invalidateCache() {
        clearCache();
    }

    /**
     * Only empties the map; lists already returned to callers stay usable but are no longer shared
     * with later builds. It takes the same lock as the builders, so a clear from the observer
     * thread waits for a running build to finish.
     */
    public static void clearCache() {
        synchronized (lock) {
            if (bucketCache != null) {
                bucketCache.clear();
            }
        }
    }

    /**
     * Returns null both when no list is stored for the key and when the map is absent; callers
     * treat either case as a cache miss.
     */
    private static ArrayList<ThumbnailItem> getCachedBuckets(String cacheKey) {
        synchronized (lock) {
            if(bucketCache == null){
                return null;
            }
            return bucketCache.get(cacheKey);
        }
    }

    /**
     * Fills in one item's thumbnail name; it is called under the lock for each item of the
     * requested range.
     */
    interface ItemProcessor {
        void process(ThumbnailItem item);
    }

    /**
     * Example with a list of 10 items: first 8 and count 5 give lastIndex 13, clamped to 10, so
     * items 8 and 9 are processed; first 10 gives an empty view; first 3 with count 0 gives items
     * 3 to 9. A first above the size returns null.
     */
    private static List<ThumbnailItem> applyItemProcessor(ArrayList<ThumbnailItem> bucketList,
                                                        int first, int count, ItemProcessor processor) {
        synchronized (lock) {
            if (bucketCache == null || bucketList == null || first > bucketList.size()) {
                return null;
            }
            int lastIndex = first + count;
            if (lastIndex > bucketList.size()) {
                lastIndex = bucketList.size();
            }
            // An empty or negative range yields the rest of the list
            List<ThumbnailItem> sublist = bucketList.subList(first, first >= lastIndex ? bucketList.size() : lastIndex);

            // The returned list is a subList view of the caller's list, so the names set here land
            // in the very items held in the cache.
            for (ThumbnailItem item : sublist) {
                // Names that FileNames.isValid rejects are cleared so the processor treats them as
                // missing and looks them up again.
                if(!FileNames.isValid(item.name)) {
                    item.name = null;
                }
                processor.process(item);
            }
            return sublist;
        }
    }

    /**
     * Resolves names through a ContentResolver: media type 1 goes to album art, types 2 and 3 go
     * to ThumbnailCache, and any other type is left unchanged.
     */
    static final class ResolverThumbnailLoader implements ItemProcessor {
        private ContentResolver resolver;

        public ResolverThumbnailLoader(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public final void process(ThumbnailItem item) {
            ContentResolver resolver = this.resolver;
            // Only items without a name are touched, so a valid name from the thumbnail map or an
            // earlier pass is kept.
            if (item.name == null) {
                if (item.mediaType == 1) {
                    // When the album art map is available it is the only source: an id missing
                    // from it yields an empty name, and getAlbumArtUri is not tried.
                    Map<Long, String> albumArtMap = AlbumArtUris.getAlbumArts(resolver);
                    if (albumArtMap != null) {
                        if (albumArtMap.containsKey(item.id)) {
                            item.name = albumArtMap.get(item.id);
                        }
                        if (item.name != null) {
                            return;
                        }
                        item.name = "";
                        return;
                    }
                    // Reached only when getAlbumArts returned null; falls back to a lookup for
                    // this one item's id.
                    Uri albumArtUri = AlbumArtUtils.getAlbumArtUri(resolver, -1L, item.id);
                    if (albumArtUri != null) {
                        item.name = albumArtUri.toString();
                        return;
                    }
                    // An empty string rather than null is stored when neither source has art.
                    item.name = "";
                } else if (item.mediaType == 2 || item.mediaType == 3) {
                    item.name = ThumbnailCache.getThumbnail(
                            resolver, item.id, item.path, item.mediaType);
                }
            }
        }
    }

    /**
     * Looks up thumbnails for media types 2 and 3 by path only; an item whose thumbnail is not
     * ready is queued with ThumbnailCache and keeps a null name for now.
     */
    static final class PathThumbnailLoader implements ItemProcessor {
        private String path;

        public PathThumbnailLoader(String cachePath) {
            this.path = cachePath;
        }

        @Override
        public final void process(ThumbnailItem thumbnailItem) {
            ThumbnailItem item = thumbnailItem;
            String cachePath = this.path;
            if (item.name == null && (item.mediaType == 3 || item.mediaType == 2)) {
                String cachedPath;
                try {
                    // A FileNotFoundException is logged and handled like a missing thumbnail, so
                    // the item is queued instead of the range pass failing.
                    cachedPath = ThumbnailCache.getThumbnailPath(item.id, item.path, item.mediaType);
                } catch (FileNotFoundException e) {
                    ReflectiveLog.logError(ThumbnailItem.TAG, e);
                    cachedPath = null;
                }
                String thumbnailPath = cachedPath;
                if (thumbnailPath == null) {
                    // Queues the item under this loader's cache path and leaves its name null, so
                    // a later range pass over the same item checks again.
                    ThumbnailCache.addRequestFrom(cachePath, item);
                    return;
                }
                item.name = thumbnailPath;
            }
        }
    }

    /**
     * Fills missing names in the range with MediaStore lookups; the range rules are those of
     * applyItemProcessor.
     */
    public static List<ThumbnailItem> getBucketRangeWithResolver(ContentResolver resolver, ArrayList<ThumbnailItem> bucketList, int first, int count) {
        return applyItemProcessor(bucketList, first, count, new ResolverThumbnailLoader(resolver));
    }

    /**
     * Same range rules, but names come only from the thumbnail path cache, and misses are queued.
     */
    public static List<ThumbnailItem> getBucketRangeWithPath(String cachePath, ArrayList<ThumbnailItem> bucketList, int first, int count) {
        return applyItemProcessor(bucketList, first, count, new PathThumbnailLoader(cachePath));
    }

    /**
     * Returns the cached list for cacheKey if there is one; otherwise it builds a list from one
     * query, stores it under cacheKey and returns it, or returns null when the query yields no
     * cursor. The whole build runs under the lock, so two callers with the same key never build
     * twice.
     */
    public static ArrayList<ThumbnailItem> createBuckets(ContentResolver resolver,
                                                         Uri uri, String cacheKey,
                                                         String[] projection,
                                                         String selection,
                                                         String[] selectionArgs,
                                                         String sortOrder,
                                                         String bucketKey,
                                                         String dateKey,
                                                         ThumbnailCursorMapper mapper,
                                                         ThumbnailMapProvider provider) {
        Cursor cursor;
        synchronized (lock) {
            ArrayList<ThumbnailItem> arrayList = getCachedBuckets(cacheKey);
            if (arrayList != null) {
                ReflectiveLog.logWithLevel("d", TAG, "Cached Bucket List, size=" + arrayList.size());
                return arrayList;
            }
            cursor = null;
            try {
                // An IllegalStateException from the query is printed and handled like a null
                // cursor, so the method returns null and caches nothing.
                cursor = ExtendMediaManager.getInstance().query(uri, projection, selection, selectionArgs, sortOrder);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            if (cursor == null) {
                ReflectiveLog.logWithLevel("w", TAG, "createBuckets: cursor=null");
                return null;
            }
            int indexOfFieldId = cursor.getColumnIndexOrThrow(bucketKey);
            int indexOfDate;
            // Without a dateKey, or if that column is absent, every row gets timestamp -1, so
            // within a run of equal bucket ids the last row always wins.
            if (TextUtils.isEmpty(dateKey)) {
                indexOfDate = -1;
            } else {
                indexOfDate = cursor.getColumnIndex(dateKey);
            }
            ThumbnailItem lastThumbnailItem = null;
            ArrayList<ThumbnailItem> bucketList = new ArrayList<>();
            // Rows must arrive sorted so that the rows of one bucket are adjacent, because only
            // consecutive equal ids are merged. Within a run, the row with the largest timestamp
            // becomes the item, and ties go to the later row: timestamps 5, 3, 7 keep the 7 row,
            // and 5, 5 keep the second.
            for (int i = 0, np = cursor.getCount(); i < np; i++) {
                cursor.moveToNext();
                int fieldId;
                // With bucketKey "date_id" the bucket id is a day number computed from the column
                // value instead of the value read directly.
                if ("date_id".equals(bucketKey)) {
                    long date = cursor.getLong(indexOfFieldId);
                    // For mapper media type 2 the column value is scaled by 1000 before the day
                    // division; other types use it as read.
                    if (mapper.getMediaType() == 2) {
                        date = 1000L * cursor.getLong(indexOfFieldId);
                    }
                    // A non-positive date falls back to date_modified times 1000. If that read
                    // throws, the exception is swallowed and the original value is kept, which
                    // puts the row on day 0 or a negative day. Example: a date of 172800000 gives
                    // fieldId 2.
                    if (date <= 0) {
                        try {
                            date = 1000L * cursor.getLong(cursor.getColumnIndex("date_modified"));
                        } catch (Exception ignored) {
                        }
                    }
                    // Day number since the epoch
                    fieldId = (int) (date / 86400000L);
                } else {
                    fieldId = cursor.getInt(indexOfFieldId);
                }
                // The row's own timestamp, used to choose among rows of the same bucket and stored
                // on the item.
                long date = -1;
                if (indexOfDate >= 0) {
                    date = cursor.getLong(indexOfDate);
                    if (date <= 0) {
                        try {
                            date = 1000L * cursor.getLong(cursor.getColumnIndex("date_modified"));
                        } catch (Exception e2) {
                            Log.e(TAG, "createBuckets --- exception = " + e2);
                        }
                    }
                }
                // Each further row of the current bucket calls retain() on the previous item; if
                // this row is older, it is dropped and the previous item stays.
                if (lastThumbnailItem != null && fieldId == lastThumbnailItem.position) {
                    lastThumbnailItem.retain();
                    if (lastThumbnailItem.timestamp > date) {
                        continue;
                    }
                }
                // The merge logic compares fieldId with each item's position field.
                ThumbnailItem thumbnailItem = mapper.toItem(cursor, fieldId);
                thumbnailItem.timestamp = date;

                // A newer row of the same bucket replaces the previous item, copying refCount from
                // it and removing it from the list.
                if (lastThumbnailItem != null && fieldId == lastThumbnailItem.position && lastThumbnailItem.timestamp <= date) {
                    thumbnailItem.refCount = lastThumbnailItem.refCount;
                    bucketList.remove(lastThumbnailItem);
                }
                bucketList.add(thumbnailItem);
                lastThumbnailItem = thumbnailItem;
            }
            cursor.close();
            // With a provider, thumbnail names come from its batch query, keyed by item id;
            // without one, or if that query returns null, names stay as the mapper set them.
            if (provider != null) {
                provider.setContentResolver(resolver);
                provider.buckets = bucketList;
                ReflectiveLog.logWithLevel("d", TAG, "Build thumbnail map");
                HashMap<Long, String> thumbnailMap = provider.queryThumbnails();
                if (thumbnailMap != null) {
                    for (int i = 0; i < bucketList.size(); i++) {
                        ThumbnailItem thumbnailItem = bucketList.get(i);
                        // An id absent from the map sets the name to null, overwriting whatever
                        // the mapper put there.
                        thumbnailItem.name = thumbnailMap.get(thumbnailItem.id);
                        // Items of media type 1 with no mapped thumbnail fall back to an
                        // AlbumArt.jpg file beside the item's path, used only if that file exists
                        // on disk.
                        if (thumbnailItem.name == null && thumbnailItem.mediaType == 1) {
                            String albumArtPath = PathUtils.getParentDirectory(thumbnailItem.path) + "AlbumArt.jpg";
                            if (new File(albumArtPath).exists()) {
                                thumbnailItem.name = albumArtPath;
                            }
                        }
                    }
                }
            }
            ReflectiveLog.logWithLevel("d", TAG, "Cache " + cacheKey);
            // Stored only after thumbnails are attached, so a cache hit returns a finished list.
            bucketCache.put(cacheKey, bucketList);
            ReflectiveLog.logWithLevel("d", TAG, "Newly generated Bucket List, size=" + bucketList.size());
            return bucketList;
        }
    }


    /**
     * Builds the list in two passes. The first is a query like createBuckets without the date_id
     * case. The second runs over the Files table for paths matching ADDITIONAL_FILTERS, files its
     * rows by their parent value and merges them into the same list, which is then sorted by label
     * and cached. A filter is dropped when the first pass already saw its extension.
     */
    public static ArrayList<ThumbnailItem> createBucketsFiltered(ContentResolver resolver,
                                                                 Uri uri, String cacheKey,
                                                                 String[] projection,
                                                                 String selection,
                                                                 String[] selectionArgs,
                                                                 String sortOrder,
                                                                 String bucketKey,
                                                                 String dateKey,
                                                                 ThumbnailCursorMapper mapper,
                                                                 ThumbnailMapProvider provider,
                                                                 String[] ADDITIONAL_FILTERS) {

        synchronized (lock) {
            ArrayList<ThumbnailItem> arrayList = getCachedBuckets(cacheKey);
            if (arrayList == null) {
                // Last first-pass item whose bucket id equals unknownArtistIndex; second-pass rows
                // filed under that id are folded into it.
                ThumbnailItem tmpApeBuck = null;
                Cursor cursor = null;
                try {
                    cursor = ExtendMediaManager.getInstance().query(uri, projection, selection, selectionArgs, sortOrder);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if (cursor == null) {
                    ReflectiveLog.logWithLevel("w", TAG, "createBuckets: cursor=null");
                    return null;
                }
                int indexOfFieldId = cursor.getColumnIndexOrThrow(bucketKey);
                final int dateIndex;
                if (TextUtils.isEmpty(dateKey)) {
                    dateIndex = -1;
                } else {
                    dateIndex = cursor.getColumnIndex(dateKey);
                }
                int indexOfPath = cursor.getColumnIndexOrThrow("_data");
                ThumbnailItem lastThumbnailItem = null;
                ArrayList<ThumbnailItem> bucketList = new ArrayList<>();

                int np = cursor.getCount();
                // Each flag is set by the first path ending in .ape or .wma, compared
                // case-insensitively, and removes its pattern from the filters for the second
                // query.
                boolean containAPE = false;
                boolean containWMA = false;
                for (int i = 0; i < np; i++) {
                    cursor.moveToNext();

                    int fieldId = cursor.getInt(indexOfFieldId);

                    long date = -1;
                    if (dateIndex >= 0) {
                        date = cursor.getLong(dateIndex);
                        // Unlike createBuckets, only an exact 0 triggers the date_modified
                        // fallback; negative values are kept.
                        if (date == 0) {
                            try {
                                date = 1000 * cursor.getLong(cursor.getColumnIndex("date_modified"));
                            } catch (Exception e2) {
                                Log.e(TAG, "createBuckets --- exception = " + e2);
                            }
                        }
                    }

                    if (lastThumbnailItem != null && fieldId == lastThumbnailItem.position) {
                        lastThumbnailItem.retain();
                        if (lastThumbnailItem.timestamp > date) {
                            continue;
                        }
                    }

                    ThumbnailItem thumbnailItem = mapper.toItem(cursor, fieldId);
                    // Since nothing resets the index, the first "<unknown>" label seen while
                    // bucketing by artist_id fixes the index used by both passes in this and every
                    // later call.
                    if (unknownArtistIndex == -1 && thumbnailItem.label != null
                            && thumbnailItem.label.equals("<unknown>") && bucketKey.equals("artist_id")) {
                        unknownArtistIndex = fieldId;
                    }

                    thumbnailItem.timestamp = date;
                    if (lastThumbnailItem != null && fieldId == lastThumbnailItem.position && lastThumbnailItem.timestamp <= date) {
                        thumbnailItem.refCount = lastThumbnailItem.refCount;
                        bucketList.remove(lastThumbnailItem);
                    }
                    bucketList.add(thumbnailItem);

                    // If several items share that id, the one added last is kept here.
                    if (thumbnailItem.position == unknownArtistIndex) {
                        tmpApeBuck = thumbnailItem;
                    }

                    String filepath = cursor.getString(indexOfPath);
                    // Each branch sets lastThumbnailItem itself before its continue, so every row
                    // ends with the same assignment and the grouping is unaffected.
                    if (filepath != null && !filepath.equals("")) {
                        String ext = ".ape";
                        if (containAPE == false && filepath.toLowerCase().endsWith(ext)) {
                            Log.i(TAG, "containAPE = true ");
                            lastThumbnailItem = thumbnailItem;
                            containAPE = true;
                            continue;
                        }
                        ext = ".wma";
                        if (containWMA == false && filepath.toLowerCase().endsWith(ext)) {
                            Log.i(TAG, "containWMA = true ");
                            lastThumbnailItem = thumbnailItem;
                            containWMA = true;
                            continue;
                        }
                    }
                    lastThumbnailItem = thumbnailItem;
                }

                cursor.close();

                if (provider != null) {
                    provider.setContentResolver(resolver);
                    provider.buckets = bucketList;
                    ReflectiveLog.logWithLevel("d", TAG, "Build thumbnail map");
                    HashMap<Long, String> thumbnailMap = provider.queryThumbnails();
                    if (thumbnailMap != null) {
                        for (int j = 0; j < bucketList.size(); ++j) {
                            ThumbnailItem thumbnailItem = bucketList.get(j);
                            thumbnailItem.name = thumbnailMap.get(thumbnailItem.id);
                            if (thumbnailItem.name == null && thumbnailItem.mediaType == 1) {
                                String albumArtPath = PathUtils.getParentDirectory(thumbnailItem.path) + "AlbumArt.jpg";
                                if (new File(albumArtPath).exists()) {
                                    thumbnailItem.name = albumArtPath;
                                }
                            }
                        }
                    }
                }

                // Vector.remove drops only the first matching entry, and only the exact strings
                // "%.ape" and "%.wma"; other spellings stay in the filters.
                String[] newFilters = ADDITIONAL_FILTERS;
                if (containAPE || containWMA) {
                    Vector<String> filterVec = new Vector<>(Arrays.asList(ADDITIONAL_FILTERS));
                    if (containAPE) filterVec.remove("%.ape");
                    if (containWMA) filterVec.remove("%.wma");
                    // If no filter is left, the first-pass list is returned at once, without being
                    // stored in the cache.
                    if (filterVec.size() == 0) {
                        return bucketList;
                    }
                    newFilters = filterVec.toArray(new String[filterVec.size()]);
                }

                // run 2nd query
                uri = MediaStore.Files.getContentUri("external");

                int length = newFilters.length;
                // Each pattern gets one placeholder. Example: filters {"%.ape", "%.wma"} with
                // containAPE set leave one pattern and give "media_type = 0 and (_data like ?) and
                // ( _data not like '%Android/data%' )"; two patterns would give "(_data like ? or
                // _data like ?)".
                if (length > 0) {
                    selection = "media_type = 0 and (";
                    for (int i = 0; i < length - 1; i++) {
                        selection += "_data like ? or ";
                    }
                    selection += "_data like ?)";
                    selection = selection + " and ( _data not like '%Android/data%' )";
                } else {
                    selection = "null";
                }
                Log.i(TAG, "browseRoot --- Selection script: " + selection);

                // Filter patterns come first in the argument array, then the caller's
                // selectionArgs; only the filter patterns are bound, as the new selection has no
                // placeholders for the caller's.
                if (selectionArgs != null) {
                    String[] paraArray = Arrays.copyOf(newFilters,
                            selectionArgs.length + length);
                    System.arraycopy(selectionArgs, 0, paraArray, length,
                            selectionArgs.length);
                    newFilters = paraArray;
                }

                {
                    final String DATA_PARAM = "_data";
                    final String PARENT_PARAM = "parent";
                    final String TITLE_PARAM = "title";
                    final String DISPLAY_NAME_PARAM = "_display_name";
                    final String ARTIST_PARAM = "artist";
                    // Replaces the caller's projection; the loop below reads parent and _data from
                    // it.
                    projection = new String[] {
                            BaseColumns._ID,
                            DATA_PARAM,
                            DISPLAY_NAME_PARAM,
                            TITLE_PARAM,
                            PARENT_PARAM,
                            ARTIST_PARAM
                    };
                }
                // With an empty sort order the rows have no guaranteed order, so rows of one
                // parent need not be adjacent, and the loop also searches earlier items for a
                // match.
                sortOrder = "";

                cursor = null;
                try {
                    cursor = ExtendMediaManager.getInstance().query(uri, projection, selection, Arrays.copyOf(newFilters, length), sortOrder);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if (cursor == null) {
                    ReflectiveLog.logWithLevel("w", TAG, "createBuckets: cursor=null");
                    return null;
                }
                indexOfFieldId = cursor.getColumnIndexOrThrow("parent");
                indexOfPath = cursor.getColumnIndexOrThrow("_data");
                lastThumbnailItem = null;

                ArrayList<ThumbnailItem> reverseBklist = new ArrayList<>();

                int i = 0;
                np = cursor.getCount();
                while (i < np) {
                    cursor.moveToNext();
                    // The bucket id is parsed from the parent column's string value; a null or
                    // non-numeric value makes Integer.valueOf throw.
                    int fieldId = Integer.valueOf(cursor.getString(indexOfFieldId));
                    // When bucketing by artist after an "<unknown>" artist was found, every
                    // second-pass row is filed under that artist's bucket.
                    if (bucketKey.equals("artist_id") && unknownArtistIndex != -1) {
                        fieldId = unknownArtistIndex;
                    }

                    if (lastThumbnailItem != null) {
                        if (fieldId == lastThumbnailItem.position) {
                            lastThumbnailItem.retain();
                        }
                    }
                    // fname is the file name taken from _data, or empty when the path is null or
                    // empty.
                    String path = cursor.getString(indexOfPath);
                    String fname = "";
                    if (path != null && !path.equals("")) {
                        fname = PathUtils.getFileName(path);
                    }


                    ThumbnailItem thumbnailItem = mapper.toItemWithKey(cursor, fieldId, fname);

                    // remove old ref
                    if (lastThumbnailItem == null || fieldId != lastThumbnailItem.position) {
                        // A row whose parent differs from the previous row's searches the earlier
                        // second-pass items for the same id; a match passes on its refCount, the
                        // new item gets one retain(), and the match is replaced.
                        for (int focus = 0; focus < reverseBklist.size(); focus++) {
                            if (reverseBklist.get(focus).position == fieldId) {
                                thumbnailItem.refCount = reverseBklist.get(focus).refCount;
                                thumbnailItem.retain();
                                reverseBklist.remove(focus);
                                break;
                            }
                        }
                    } else {
                        // A row with the same parent as the previous row takes over its refCount
                        // and replaces it, after retain() was called on it above.
                        thumbnailItem.refCount = lastThumbnailItem.refCount;
                        reverseBklist.remove(lastThumbnailItem);
                    }

                    // Rows filed under the unknown artist never enter reverseBklist; each one
                    // instead calls retain() on tmpApeBuck and moves it to index 0.
                    if (thumbnailItem.position != unknownArtistIndex) {
                        reverseBklist.add(thumbnailItem);
                    } else {
                        if (tmpApeBuck != null) {
                            bucketList.remove(tmpApeBuck);
                            tmpApeBuck.retain();
                            bucketList.add(0, tmpApeBuck);
                        }
                    }

                    lastThumbnailItem = thumbnailItem;
                    i++;
                }

                cursor.close();

                // Second-pass items go in front, but the stable sort below decides the final
                // order, so front placement only matters among equal labels.
                bucketList.addAll(0, reverseBklist);

                // Orders by String.compareTo on the label, so uppercase letters sort before
                // lowercase; items with a null label go after labelled ones.
                Collections.sort(bucketList, new Comparator<Object>() {
                    @Override
                    public int compare(Object obj1, Object obj2) {
                        ThumbnailItem item1 = (ThumbnailItem) obj1;
                        ThumbnailItem item2 = (ThumbnailItem) obj2;
                        if (item1.label == null) {
                            return 1;
                        } else if (item2.label == null) {
                            return -1;
                        } else {
                            return item1.label.compareTo(item2.label);
                        }
                    }
                });

                ReflectiveLog.logWithLevel("d", TAG, "Cache " + cacheKey);
                // Only this path caches the list; the early return and the null returns above skip
                // it.
                bucketCache.put(cacheKey, bucketList);
                ReflectiveLog.logWithLevel("d", TAG, "Newly generated Bucket List, size=" + bucketList.size());
                return bucketList;
            }

            // Cache hit: the list built earlier is returned unchanged, without a query.
            ReflectiveLog.logWithLevel("d", TAG, "Cached Bucket List, size=" + arrayList.size());
            return arrayList;
        }
    }

}
