/*
 * Answers browse requests for local videos from the external MediaStore Files table, through child
 * handlers that the constructor registers under fixed keys. Every query keeps rows with media_type
 * 3, or rows with media_type 0 whose _data matches one of extensionPatterns, outside Android/data
 * paths. getDurationFromEngine can add a matroska exclusion for some device profiles. Bucket and
 * date groupings go through queryMediaWithArgs and BucketCache and become container entries. Item
 * listings go through queryRows and queryCursor and become item entries with thumbnails or album
 * art. FolderBrowser keeps folderIds, folderCount and folderCountPath between requests so that
 * later pages can skip the subfolders shown on the first page.
 */
package com.torletro.spark.albumart;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.util.Log;

import com.torletro.content.ExtendMediaManager;
import com.torletro.data.util.Escaper;
import com.torletro.huf4android.App;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.ContainerEntry;
import com.torletro.spark.browse.ItemEntry;
import com.torletro.spark.browse.ItemMetadata;
import com.torletro.spark.browse.ItemMetadata.ResourceEntry;
import com.torletro.spark.browse.ObjectEntry;
import com.torletro.spark.bucket.BucketCache;
import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.spark.bucket.ThumbnailMapProvider;
import com.torletro.util.FileNames;
import com.torletro.util.MediaStoreUtils;
import com.torletro.util.ReflectiveLog;
import com.torletro.wonton.DeviceProfile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VideoBrowser extends LocalMediaHandler {

    /**
     * These are SQL LIKE patterns. Each one is bound to one "_data like ?" placeholder, and they
     * always fill the first argument slots, ahead of any caller arguments. reloadExtensions
     * replaces this shared array, and the change affects every method that reads it later.
     */
    public static String[] extensionPatterns = new String[] {
        "%.rm",
        "%.rmvb",
        "%.flv",
        "%.ts",
        "%.m2ts",
        "%.mpg",
        "%.mpeg",
        "%.m2p",
        "%.ps",
        "%.avi",
        "%.mov",
        "%.qt",
        "%.mp4",
        "%.m4v",
        "%.3gp",
        "%.3gp2",
        "%.3gpp",
        "%.3g2",
        "%.3gpp2",
        "%.mkv",
        "%.wmv",
        "%.webm",
    };

    private static final String TAG10 = "h";

    /**
     * Columns read for the bucket listing: the id, the path, the bucket id and name, and the
     * modification time that serves as the aggregate.
     */
    private static final String[] bucketProjection = new String[] {
        Video.Media._ID,
        Video.Media.DATA,
        Video.Media.BUCKET_ID,
        Video.Media.BUCKET_DISPLAY_NAME,
        Video.Media.DATE_MODIFIED,

    };
    /**
     * Maps each storage root path to its integer id. FolderBrowser loads it on first use and
     * reloads it on every root listing.
     */
    private Map<String, Integer> folderIds = null;

    /**
     * The number of subfolders placed ahead of the files in the folder at folderCountPath. Later
     * pages subtract it from startIndex.
     */
    private int folderCount = 0;

    /**
     * Folder path that folderCount was counted for.
     */
    private String folderCountPath = null;

    /**
     * Columns fetched for item listings, which ColumnMap turns into item metadata.
     */
    public static final String[] detailProjection = new String[] {
        Video.Media._ID,
        Video.Media.TITLE,
        Video.Media.DISPLAY_NAME,

        Video.Media.BUCKET_DISPLAY_NAME,
        Video.Media.DESCRIPTION,
        Video.Media.DATA,

        Video.Media.SIZE,
        Video.Media.MIME_TYPE,
        Video.Media.DURATION,
        Video.Media.RESOLUTION,
        Video.Media.DATE_MODIFIED,

        Video.Media.DATE_MODIFIED,
    };

    /**
     * A selection fragment that removes matroska rows. getDurationFromEngine adds it only for the
     * profiles in mkvFilterAccounts.
     */
    private static String mkvExclusion = "mime_type NOT LIKE \"video/x-matroska\"";
    private static HashSet<DeviceProfile> mkvFilterAccounts = new HashSet<DeviceProfile>();

    // Prepends the mkv exclusion for the profiles in mkvFilterAccounts
    protected static String getDurationFromEngine(String selection) {
        // When the current profile is not in the set, buf stays null and the selection comes back
        // unchanged, even if it is null. For example, a listed profile with "bucket_id=?" gives
        // the exclusion, then " AND ", then bucket_id=?. A listed profile with a null or empty
        // selection gives the exclusion alone.
        StringBuilder buf = null;
        if (mkvFilterAccounts.contains(DeviceProfile.getCurrent())) {
            buf = new StringBuilder(512);
            buf.append(mkvExclusion);
        }

        if ((buf != null) && selection != null && selection.length() > 0) {
            buf.append(" AND ");
            buf.append(selection);
        }
        return (buf != null) ? buf.toString() : selection;
    }

    /**
     * Registers the child handlers under the keys all, localmedia, home, searchkeyword,
     * browsebyfolder and playlist. Requests are routed to them by those keys.
     */
    private VideoBrowser(Context context, String baseUrl, String rootId, String allItemName,
            String bucketName, byte unused) {
        super(context, baseUrl, rootId);

        // list Video Items
        putChild("all", new AllVideosItem(allItemName));
        // list Buckets
        putChild("localmedia", new BucketBrowser(bucketName));
        putChild("home", new BrowseHandler("Home Icons"));
        putChild("searchkeyword", new SearchKeywordBrowser("Search Keyword"));
        putChild("browsebyfolder", new FolderBrowser("Browse Folder"));
        putChild("playlist", new PlaylistProvider(context, "playlist", "", this, 2));
    }

    public VideoBrowser(Context context, String baseUrl, String rootId, String allItemName,
            String bucketName) {
        this(context, baseUrl, rootId, allItemName, bucketName, (byte) 0);
    }

    @Override
    protected final Uri getContentUri() {
        return videoUri;
    }

    @Override
    protected final Uri getRootUri() {
        return MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
    }

    /**
     * Filters the current pattern array through FileNames.filterExtensions and stores the result
     * back into the shared static field.
     */
    private static void reloadExtensions() {
        extensionPatterns = FileNames.filterExtensions(3, extensionPatterns);
    }

    @Override
    protected final void queryMedia(final String[] projection, final String selection,
            final String sortOrder, final BrowseRequest request, final BrowseResult result,
            final String groupBy, final ThumbnailCursorMapper thumbMapper,
            final ThumbnailMapProvider mapProvider) {
        // Passes null selection args and a null aggregate, so queryMediaWithArgs takes its branch
        // without caller arguments.
        queryMediaWithArgs(projection, selection, null, sortOrder, request,
                result, groupBy, null, thumbMapper, mapProvider);
    }

    @Override
    protected final void queryMediaWithArgs(final String[] projection, final String selection,
            final String[] selArgs, final String sortOrder,
            final BrowseRequest request, final BrowseResult result,
            final String groupBy, final String aggregate,
            final ThumbnailCursorMapper thumbMapper, final ThumbnailMapProvider mapProvider) {
        // Patterns are reloaded before the clause is built, so the number of placeholders matches
        // the number of patterns bound below.
        reloadExtensions();
        Uri baseUri = MediaStore.Files.getContentUri("external");
        String extensionCheckStr = null;
        final int extensionCount = extensionPatterns.length;
        // With no patterns the clause is the literal string "null", and the empty pattern array is
        // bound as the arguments.
        if (extensionCount <= 0) {
            extensionCheckStr = "null";
        } else {
            // The loop writes extensionCount - 1 copies of "_data like ? or " and the suffix adds
            // the last placeholder, giving one placeholder per pattern. With 2 patterns the result
            // is "(media_type = 3 or (media_type = 0 and (_data like ? or _data like ?))) and (
            // _data not like '%Android/data%' )".
            String suffix = "_data like ?))) and ( _data not like '%Android/data%' )";
            extensionCheckStr = "(media_type = 3 or (media_type = 0 and (";
            for (int i = 0; i < extensionCount - 1; i++)
                extensionCheckStr += "_data like ? or ";
            extensionCheckStr += suffix;
        }
        ArrayList<ThumbnailItem> buckets;
        // The caller's selection is added only when selArgs is non-null. Otherwise the extension
        // clause is used alone and the selection is not applied here.
        if (selection != "null" && selArgs != null) {
            final String subClause = selection;
            final String clause = extensionCheckStr + " and (" + subClause + ")";
            Log.i(TAG10, "browseRoot --- Selection script: " + clause);
            // Arguments keep the order of the placeholders: the patterns come first and the
            // caller's arguments follow. For example, patterns {p0, p1} and selArgs {"42"} give
            // {p0, p1, "42"}.
            String[] selectionArgs = Arrays.copyOf(extensionPatterns, extensionCount
                    + selArgs.length);
            System.arraycopy(selArgs, 0, selectionArgs, extensionCount, selArgs.length);
            buckets = BucketCache.createBuckets(contentResolver, baseUri, request.objectId, projection, clause,
                    selectionArgs, sortOrder, groupBy, aggregate, thumbMapper, mapProvider);
        } else {
            Log.i(TAG10, "browseRoot --- Selection script: " + extensionCheckStr);
            buckets = BucketCache.createBuckets(contentResolver, baseUri, request.objectId, projection,
                    extensionCheckStr, extensionPatterns, sortOrder, groupBy, aggregate, thumbMapper, mapProvider);
        }
        // A null bucket list from BucketCache is reported as zero matches with no entries.
        if (buckets == null) {
            result.totalMatches = 0;
        } else {
            // The page and the total are both read while holding the bucket list's lock.
            synchronized (buckets) {
                List<ThumbnailItem> subset = null;
                // request.enabled decides which BucketCache range lookup is used: one works from
                // the content resolver, the other from result.ticket.
                if (request.enabled) {
                    subset = BucketCache.getBucketRangeWithResolver(contentResolver, buckets,
                            (int) request.startIndex, (int) request.maxCount);
                } else {
                    Log.i(TAG10, "browseRoot --- buckets.size() = " + buckets.size()
                            + ", startIndex = " + (int) request.startIndex);

                    try {
                        subset = BucketCache.getBucketRangeWithPath(result.ticket, buckets,
                                (int) request.startIndex, (int) request.maxCount);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG10, "browseRoot --- IllegalArgumentException, buckets' size error");
                        e.printStackTrace();
                    }
                }

                if (subset != null) {
                    ThumbnailItem thumbItem;
                    for (int i = 0; i < subset.size(); i++) {
                        thumbItem = subset.get(i);
                        // Each bucket becomes a container whose id is its position, as a string,
                        // and whose child count is its refCount. totalMatches is the size of the
                        // whole bucket list, not the size of the page.
                        ContainerEntry containerEntry = new ContainerEntry(
                                String.valueOf(thumbItem.position), "", thumbItem.label, thumbItem.name,
                                thumbItem.extra, thumbItem.path, thumbItem.orientation);
                        result.addEntry(containerEntry);
                        containerEntry.setChildCount(thumbItem.refCount);
                    }
                    result.totalMatches = buckets.size();
                } else {
                    result.totalMatches = 0;
                }
            }
        }
    }

    /**
     * Lists every video through queryRows, with no extra selection or arguments.
     */
    protected final class AllVideosItem extends LocalHandler {
        public AllVideosItem(final String name) {
            super("all", name);
        }

        @Override
        public final void browse2(final BrowseRequest request, final BrowseResult result) {
            queryRows((String) null, (String[]) null, Video.Media.TITLE, request, result);
        }

    }

    /**
     * Dispatches on request.path split at "_". An empty path lists buckets. "id_date" lists the
     * date groups of bucket id. A three-part path lists one day of a bucket. Any other two-part
     * path goes to browseById. A request with criteria, or a path of any other length, goes to
     * browseByField.
     */
    protected final class BucketBrowser extends LocalHandler {
        public BucketBrowser(final String name) {
            super(name);
        }

        @Override
        public final void browse2(final BrowseRequest request, final BrowseResult result) {
            ThumbnailMapProvider thumbProvider;
            // A thumbnail map provider is built only when video thumbnail utilities are disabled.
            // Otherwise null is passed on.
            if (ThumbnailCache.isVideoThumbnailUtilsEnabled()) {
                thumbProvider = null;
            } else {
                thumbProvider = (ThumbnailMapProvider) new ThumbnailMapProvider().setUri(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI).setMediaIdColumn(
                        Video.Thumbnails.VIDEO_ID).setThumbnailDataColumn(Video.Thumbnails.DATA);
            }

            if (request.path == null || request.path.length() == 0) {
                // list Buckets
                final String bucketItemId = Video.Media.BUCKET_ID;
                final String bucketValue = Video.Media.BUCKET_DISPLAY_NAME;
                // Rows are grouped into containers keyed by bucket id and labelled with the
                // bucket's display name.
                final ThumbnailCursorMapper thumbMapper = new ThumbnailCursorMapper(
                        bucketItemId, bucketValue, 2);

                String sortOrder = bucketValue + ","
                        + bucketItemId + ","
                        + Video.Media.TITLE;

                // Gives null or the matroska exclusion. Because selArgs is null,
                // queryMediaWithArgs uses only the extension clause.
                String selection = getDurationFromEngine(null);

                // Groups by bucket id and uses date_modified as the aggregate column for each
                // group.
                queryMediaWithArgs(bucketProjection, selection, null, sortOrder,
                        request, result, bucketItemId, Video.Media.DATE_MODIFIED,
                        thumbMapper, thumbProvider);
            } else {
                final String[] pathSplit = request.path.split("_");
                // A request with criteria always goes to browseByField, whatever shape the path
                // has.
                if (request.hasCriteria() || pathSplit.length != 2) {
                    if (request.hasCriteria() || pathSplit.length != 3) {
                        // list Files in bucket
                        final String bucketItemId = Video.Media.BUCKET_ID;
                        browseByField(bucketItemId, Video.Media.DATE_MODIFIED + " ASC", request,
                                result);
                    } else {
                        // list individual date bucket
                        final String bucketId = pathSplit[0];
                        // Only the first and third parts are used. The third part must be a
                        // number, because browseByDate parses it.
                        final String timestamp = pathSplit[2];
                        final String dateDesc = Video.Media.DATE_MODIFIED + " ASC";
                        browseByDate(bucketId, timestamp, dateDesc, request, result);
                    }
                } else if (pathSplit[1].equals("date")) {
                    // list date buckets
                    final String bucketId = pathSplit[0];
                    browseDateBuckets(bucketId, request, result, thumbProvider);
                } else {
                    browseById(request, result);
                }
            }
        }
    }

    /**
     * date_modified is given two aliases: date_id is the grouping key and date is the label.
     */
    private static final String[] dateProjection = new String[] {
        Video.Media._ID,
        "date_modified AS date_id",
        "date_modified AS date",
        Video.Media.DATE_MODIFIED,
        Video.Media.DATA,
    };

    /**
     * Lists the date groups of one bucket, newest first. Grouping uses the raw date_modified
     * value, so each distinct modification time forms its own group. Entry ids are then prefixed
     * with the bucket id and "date".
     */
    protected final void browseDateBuckets(final String bucketId,
            final BrowseRequest request, final BrowseResult result, final ThumbnailMapProvider thumbProvider)
    {
        final ThumbnailCursorMapper thumbMapper = new ThumbnailCursorMapper("date_id", "date",
                2);
        // The bucket id is the only caller argument. queryMediaWithArgs binds it after all the
        // extension patterns.
        final String selection = getDurationFromEngine(Video.Media.BUCKET_ID + "=?");
        final String groupBy = "date_id";
        final String sortOrder = groupBy + " DESC";
        final String[] selArgs = new String[] { bucketId };
        queryMediaWithArgs(dateProjection, selection, selArgs, sortOrder, request, result,
                groupBy, Video.Media.DATE_MODIFIED, thumbMapper, thumbProvider);
        result.prefixIds(bucketId + "_" + "date");
    }

    @Override
    protected final void browseByDate(final String bucketId, final String timestamp,
            final String sortOrder, final BrowseRequest request, final BrowseResult result) {
        // The timestamp is read as a day index, and a non-numeric value throws
        // NumberFormatException. The int is multiplied by a long, so the bounds are computed as
        // long values without int overflow. For example, day 19000 gives the window from
        // 1641600000 up to but not including 1641686400.
        final int dayId = Integer.parseInt(timestamp);
        final long secondsInDay = 86400;
        final String range = "date";
        final String rangeValue = timestamp;
        final String selection;
        final String start = String.valueOf(dayId * secondsInDay);
        final String end = String.valueOf((dayId + 1) * secondsInDay);
        StringBuilder buf = new StringBuilder(256);
        // A non-negative day selects rows of the bucket modified inside that day's window. A
        // negative day selects rows whose date_modified is null, empty or negative.
        if (dayId >= 0) {
            buf.append(Video.Media.BUCKET_ID).append(" = ? AND ").append(
                    Video.Media.DATE_MODIFIED).append(" IS NOT NULL AND ")
                    .append(Video.Media.DATE_MODIFIED).append(" >= 0 AND ").append(
                            Video.Media.DATE_MODIFIED).append(" >= ").append(start).append(
                            " AND ").append(Video.Media.DATE_MODIFIED).append(" < ").append(end);
        } else {
            buf.append(Video.Media.BUCKET_ID).append(" = ? AND (").append(
                    Video.Media.DATE_MODIFIED).append(" IS NULL OR ").append(
                            Video.Media.DATE_MODIFIED).append(" = '' OR ").append(
                                    Video.Media.DATE_MODIFIED).append(" < 0)");
        }
        selection = buf.toString();
        final String[] selArgs = new String[] { bucketId };
        queryRows(selection, selArgs, sortOrder, request, result);
        // Item ids get a prefix made of the bucket id, "date" and the timestamp, joined with
        // underscores.
        result.prefixIds(bucketId + "_" + range + "_" + rangeValue);
    }

    /**
     * Lists every video row that passes the extension clause, ordered by path, from
     * request.startIndex through the last row. Each entry has an empty id and a title taken from
     * the file name. The search criteria are not applied here.
     */
    protected final class SearchKeywordBrowser extends LocalHandler {
        public SearchKeywordBrowser(final String name) {
            super(name);
        }

        @Override
        public final void browse2(final BrowseRequest request, final BrowseResult result) {

            Cursor cr = null;

            try {
                Uri baseUri = MediaStore.Files.getContentUri("external");
                String extensionCheckStr = null;
                final int extensionCount = extensionPatterns.length;
                if (extensionCount <= 0) {
                    extensionCheckStr = "null";
                } else {
                    String suffix = "_data like ?))) and ( _data not like '%Android/data%' )";
                    extensionCheckStr = "(media_type = 3 or (media_type = 0 and (";
                    for (int i = 0; i < extensionCount - 1; i++)
                        extensionCheckStr += "_data like ? or ";
                    extensionCheckStr += suffix;
                }

                Log.i(TAG10, "SearchKeyword --- Selection script: " + extensionCheckStr);
                // If the query throws IllegalStateException, the error is logged and cr stays
                // null, which the check below reports as zero matches.
                cr = ExtendMediaManager.getInstance().query(baseUri, new String[] { "_data" },
                        extensionCheckStr, extensionPatterns, Video.VideoColumns.DATA + " ASC");
                int videoCount = cr.getCount();
                Log.i(TAG10, "SearchKeyword --- item amount: " + videoCount);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            if (cr == null) {
                result.totalMatches = 0;
                return;
            }
            if (cr.getCount() == 0) {
                result.totalMatches = 0;
                cr.close();
                return;
            }

            ColumnMap cmap = new ColumnMap(cr);
            final int videoCount = cr.getCount();

            int i = (int) request.startIndex;

            while (i < videoCount) {
                cr.moveToPosition(i);
                final String path = cr.getString(cr.getColumnIndex(Video.VideoColumns.DATA));
                final String title = FileNames.getFileName(path);
                ItemMetadata metadata = new ItemMetadata();
                metadata.setProperty("title", title);

                // The items carry only a title, with an empty item id and a null object id.
                ObjectEntry itemEntry = new ItemEntry("", null, metadata);
                result.addEntry(itemEntry);

                i++;
            }
            result.totalMatches = videoCount;
            cr.close();
        }

    }

    /**
     * Fetches rows through queryCursor with detailProjection and turns the rows in the requested
     * window into item entries with art. sortOrder is not passed on, because queryCursor always
     * sorts by the data path.
     */
    @Override
    protected final void queryRows(final String selection, final String[] selArgs,
            final String sortOrder, final BrowseRequest request, final BrowseResult result) {
        Cursor cr = queryCursor(selection, selArgs, request, detailProjection);
        if (cr == null) {
            result.totalMatches = 0;
            return;
        }
        if (cr.getCount() == 0) {
            result.totalMatches = 0;
            cr.close();
            return;
        }

        int videoCount = cr.getCount();
        Log.i(TAG10, "resultQuery --- item amount: " + videoCount);

        String videoId = VideoColumns._ID;
        int idColumn = cr.getColumnIndexOrThrow(videoId);
        String videoPath = VideoColumns.DATA;
        int mediaPathColumnIndex = cr.getColumnIndexOrThrow(videoPath);
        ColumnMap cmap = new ColumnMap(cr);

        final long mediaCount = cr.getCount();
        final long startPosition = request.startIndex;
        // The end of the page is clamped to the row count. For example, 50 rows, start 40 and
        // maxCount 20 give an end of 60, which becomes 50. A negative sum is also replaced by the
        // row count.
        long endPosition = request.startIndex + request.maxCount;
        if (endPosition > mediaCount || endPosition < 0) {
            endPosition = mediaCount;
        }
        HashMap<Long, String> thumbnailMap = null;
        ReflectiveLog.logWithLevel("d", TAG10, "start:" + startPosition + ", " + "end:" + endPosition);
        // A start below 0 or past the row count gives zero matches. A start equal to the count
        // passes this check, adds no entries and reports the full count.
        if (startPosition < 0 || startPosition > mediaCount) {
            cr.close();
            result.totalMatches = 0;
            return;
        }
        // When thumbnail utilities are disabled, the ids in the window are looked up in one batch
        // through ThumbnailIdMap. Otherwise the map stays null and every row falls through to
        // album-art resolution.
        if (!ThumbnailCache.isVideoThumbnailUtilsEnabled()) {
            ThumbnailIdMap thumbnailMapTemp = new ThumbnailIdMap();
            thumbnailMapTemp.setIdColumn(idColumn).setCursor(cr).setEndPosition(
                    endPosition).setStartPosition(startPosition).setUri(
                            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI).setMediaIdColumn(
                                    Video.Thumbnails.VIDEO_ID).setThumbnailDataColumn(
                                            Video.Thumbnails.DATA).setContentResolver(
                                                    this.contentResolver);
            thumbnailMap = thumbnailMapTemp.queryThumbnails();
        }
        // Reads the rows from startPosition up to but not including endPosition, matching the
        // range given to ThumbnailIdMap.
        for (int i = (int) startPosition; i < endPosition; i++) {
            cr.moveToPosition(i);
            final long mediaId = cr.getLong(idColumn);
            final String mediaPath = cr.getString(mediaPathColumnIndex);
            ItemMetadata metadata = cmap.buildItem(cr);
            String videoThumbPath = null;
            //get thumbnail video
            if (thumbnailMap != null) {
                videoThumbPath = thumbnailMap.get(mediaId);
            }
            ResourceEntry artResource = null;
            // A stored thumbnail is preferred; without one, art is resolved through
            // createAlbumArtMetadata.
            if (FileNames.isNonEmpty(videoThumbPath)) {
                artResource = createThumbnailMetadata(videoThumbPath);
            } else {
                artResource = createAlbumArtMetadata(request, result, mediaId, mediaPath,
                        2);
            }
            if (artResource != null) {
                metadata.addResource(artResource);
                // The resource's file path is also copied into the albumArtURI property.
                metadata.setProperty("albumArtURI", artResource.getValue("filepath"));
            }
            final String itemId = String.valueOf(mediaId);
            final String objectId = null;
            ObjectEntry itemEntry = new ItemEntry(itemId, objectId, metadata);
            // The title is replaced by the file name of the _data path, overriding any title that
            // ColumnMap set.
            final String title = FileNames.getFileName(cr.getString(cr
                    .getColumnIndex(Video.VideoColumns.DATA)));
            if (itemEntry.metadata != null) {
                itemEntry.metadata.setProperty("title", title);
            }
            result.addEntry(itemEntry);
        }
        // totalMatches is the total row count, not the number of entries added to this page.
        result.totalMatches = videoCount;
        cr.close();
    }

    /**
     * Builds one of three WHERE clauses, each starting with the extension clause. With search
     * criteria, it adds one name-match subclause per search term and ignores the passed selection
     * and args, including the matroska exclusion. Without criteria and without args, it uses the
     * extension clause alone. Otherwise it adds the selection after " and (". Results are always
     * ordered by the data path in ascending order.
     */
    private static Cursor queryCursor(final String selection, final String[] selArgs,
            final BrowseRequest request, final String[] projection) {
        Cursor cr = null;
        try {
            final String queryClause;
            String sel = getDurationFromEngine(selection);
            Uri baseUri = MediaStore.Files.getContentUri("external");
            final String subClause;
            String extensionCheckStr = null;
            final int extensionCount = extensionPatterns.length;
            if (extensionCount <= 0) {
                extensionCheckStr = "null";
            } else {
                String suffix = "_data like ?))) and ( _data not like '%Android/data%' )";
                extensionCheckStr = "(media_type = 3 or (media_type = 0 and (";
                for (int i = 0; i < extensionCount - 1; i++)
                    extensionCheckStr += "_data like ? or ";
                extensionCheckStr += suffix;
            }
            if (request.hasCriteria()) {
                final String criteria = request.criteria.searchValue;
                // The search value is split on whitespace, and each escaped term is wrapped as
                // %term%.%, so the file name must contain the term somewhere before a dot. For
                // example, "cat dog" gives "%cat%.%" and "%dog%.%".
                String[] likeTerms = criteria.split("\\s+");
                for (int i = 0; i < likeTerms.length; i++) {
                    final String likeTerm = likeTerms[i];
                    final String escapedTerm = Escaper.escape(likeTerm);
                    likeTerms[i] = "%" + escapedTerm + "%" + ".%";
                }
                final StringBuilder subClauseBuilder = new StringBuilder();
                subClauseBuilder.append(" and ");
                // The rtrim call strips the trailing characters that are not slashes, leaving the
                // directory prefix, and replacing that prefix with '' leaves only the file name
                // for the LIKE test. For example, for /sdcard/Movies/cat.mp4 the prefix
                // /sdcard/Movies/ is removed, leaving cat.mp4. A backslash is the escape
                // character, matching Escaper.
                subClauseBuilder.append("( replace(").append(MediaStore.Video.Media.DATA).append(
                        ", rtrim(").append(MediaStore.Video.Media.DATA).append(", ").append(
                                "replace(").append(MediaStore.Video.Media.DATA).append(", ")
                        .append("'/', '')), '')").append(" like ?").append(" escape '\\')");
                subClause = subClauseBuilder.toString();
                final StringBuilder queryClauseBuilder = new StringBuilder();
                queryClauseBuilder.append(extensionCheckStr);
                // Each term adds its own subclause, joined with AND, so a row must match every
                // term. The term arguments are bound after the patterns.
                for (int i = 0; i < likeTerms.length; i++) {
                    queryClauseBuilder.append(subClause);
                }
                queryClause = queryClauseBuilder.toString();
                String[] selectionArgs = Arrays.copyOf(extensionPatterns, extensionCount
                        + likeTerms.length);
                System.arraycopy(likeTerms, 0, selectionArgs, extensionCount, likeTerms.length);
                Log.i(TAG10, "queryCursor --- Selection script: " + queryClause);
                cr = ExtendMediaManager.getInstance().query(baseUri, projection, queryClause,
                        selectionArgs, MediaStore.Files.FileColumns.DATA + " ASC");
            } else {
                if (sel == "null" || selArgs == null) {
                    queryClause = extensionCheckStr;
                    Log.i(TAG10, "queryCursor --- Selection script: " + queryClause);
                    cr = ExtendMediaManager.getInstance().query(baseUri, projection, queryClause,
                            extensionPatterns, MediaStore.Files.FileColumns.DATA + " ASC");
                } else {
                    subClause = sel;
                    queryClause = extensionCheckStr + " and (" + subClause + ")";
                    Log.i(TAG10, "queryCursor --- Selection script: " + queryClause);
                    String[] selectionArgs = Arrays.copyOf(extensionPatterns, extensionCount
                            + selArgs.length);
                    System.arraycopy(selArgs, 0, selectionArgs, extensionCount, selArgs.length);
                    cr = ExtendMediaManager.getInstance().query(baseUri, projection, queryClause,
                            selectionArgs, MediaStore.Files.FileColumns.DATA + " ASC");
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e(TAG10, "Sql command error: " + e.toString());
        }
        return cr;
    }

    /**
     * An empty path lists the storage roots. Otherwise the path is a number that is either a
     * storage id from folderIds or a media id. That folder's files are listed, and on the first
     * page its visible subfolders are listed ahead of them.
     */
    protected final class FolderBrowser extends LocalHandler {
        public FolderBrowser(final String name) {
            super(name);
        }

        @Override
        public final void browse2(final BrowseRequest request, final BrowseResult result) {
            if (App.getAppContext() == null)
                return;

            if (request.path == null || request.path.length() == 0) {
                //list folder
                folderIds = FileNames.getStorageIdMap(App.getAppContext());

                Iterator it = folderIds.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    String folderBucketName = FileNames.getRootFolderName(App.getAppContext(),
                            ((Integer) pairs.getValue()).intValue());
                    Long folderBucketId = MediaStoreUtils.getMediaId2(contentResolver,
                            (String) pairs.getKey());

                    ContainerEntry containerEntry = new ContainerEntry(
                            ((Integer) pairs.getValue()).toString(), "", folderBucketName, null, null,
                            (String) pairs.getKey(), 0);

                    containerEntry.setFolderCount(FileNames.countFiles((String) pairs.getKey()));

                    // request.path is overwritten with each root's media id so that countFiles
                    // counts the rows under that root. The request keeps the last value written.
                    request.path = String.valueOf(folderBucketId);
                    containerEntry.setChildCount(countFiles(request));

                    result.addEntry(containerEntry);
                }
                result.totalMatches = folderIds.size();
            } else {
                String fullPath = null;

                if (folderIds == null) {
                    folderIds = FileNames.getStorageIdMap(App.getAppContext());
                }

                // A path that matches a storage id is resolved to that root's path and replaced by
                // the root's media id. Any other number is treated as a media id and resolved
                // through getDataPathById. A non-numeric path throws NumberFormatException.
                if (folderIds.containsValue(Integer.parseInt(request.path))) {
                    Iterator it = folderIds.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pairs = (Map.Entry) it.next();
                        if (Integer.parseInt(request.path) == ((Integer) pairs.getValue()).intValue()) {
                            fullPath = (String) pairs.getKey();
                            Long folderBucketId = MediaStoreUtils.getMediaId2(contentResolver,
                                    fullPath);
                            request.path = String.valueOf(folderBucketId);
                        }
                    }
                } else {
                    fullPath = MediaStoreUtils.getDataPathById(contentResolver,
                            Integer.parseInt(request.path));
                }

                if (fullPath == null) {
                    return;
                }

                // When a later page is for a different folder than the last count, the subfolders
                // are counted again so that the offset below is right.
                if (request.startIndex > 0 && !fullPath.equals(folderCountPath)) {
                    folderCount = countSubfolders(fullPath);
                    folderCountPath = fullPath;
                }

                //if startIndex > folderCount  -> startIndex = startIndex - folderCount
                if (request.startIndex > folderCount) {
                    request.startIndex = request.startIndex - folderCount;
                }

                //List files
                browseByField("parent", FileColumns.DATE_MODIFIED + " ASC", request, result);

                //on the first page, also list the sub folders
                if (request.startIndex == 0) {
                    folderCount = 0;
                    folderCountPath = fullPath;

                    FilenameFilter fileFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(final File dir, final String name) {
                            File selected = new File(dir, name);
                            if (selected.isDirectory() && !selected.isHidden()) {
                                return true;
                            }

                            return false;
                        }
                    };

                    File listDir = new File(fullPath);
                    String[] fileList = listDir.list(fileFilter);

                    if (fileList == null) {
                        return;
                    }

                    // Names are sorted in descending, case-insensitive order, and each one is then
                    // inserted with addEntryFirst ahead of the file entries already in the result.
                    Arrays.sort(fileList, new Comparator<Object>() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return ((String) o2).compareToIgnoreCase((String) o1);
                        }
                    });

                    int i = 0;
                    for (i = 0; i < fileList.length; i++) {
                        File file = new File(listDir, fileList[i]);
                        if (file.isDirectory()) {
                            Long fileId = MediaStoreUtils.getMediaId2(contentResolver,
                                    file.getAbsolutePath());

                            ContainerEntry containerEntry = new ContainerEntry(
                                    String.valueOf(fileId), "", file.getName(), null, null,
                                    file.getAbsolutePath(), 0);

                            containerEntry.setFolderCount(FileNames.countFiles(file.getAbsolutePath()));

                            // request.path is overwritten with the subfolder's media id so that
                            // countFiles counts that subfolder's rows.
                            request.path = String.valueOf(fileId);
                            containerEntry.setChildCount(countFiles(request));

                            result.addEntryFirst(containerEntry);
                            folderCount++;
                        }
                    }
                }

                // The total is the number of subfolders listed plus the file matches reported by
                // browseByField.
                result.totalMatches = folderCount + result.totalMatches;
            }
        }

    }

    /**
     * Counts the directories directly inside path that are not hidden. File.list returns null when
     * path is not a readable directory, and that case gives 0.
     */
    static int countSubfolders(final String path) {
        String[] dirs = new File(path).list(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                File selected = new File(dir, name);
                return selected.isDirectory() && !selected.isHidden();
            }
        });
        return (dirs == null) ? 0 : dirs.length;
    }

    /**
     * Counts rows whose parent is request.path with a COUNT(_id) projection. The count goes
     * through queryCursor, so the extension clause and matroska exclusion apply. If the request
     * has criteria, the name search replaces the parent filter. The result is 0 when no cursor or
     * no row comes back.
     */
    static int countFiles(final BrowseRequest request) {
        String alias = "file_count";
        int count = 0;
        String[] projection = new String[] {
            "COUNT(_id) as " + alias
        };
        String selection = Files.FileColumns.PARENT + " = ?";
        String[] selArgs = new String[] { request.path };

        Cursor cr = queryCursor(selection, selArgs, request, projection);
        if (cr != null && cr.moveToFirst()) {
            int columnIndex = cr.getColumnIndex(alias);
            final String countStr = cr.getString(columnIndex);
            count = FileNames.parseInt(countStr);
            cr.close();
        }

        return count;
    }

    @Override
    protected final String getArtPath(final BrowseRequest request, final BrowseResult result,
            final long mediaId, final String dataPath) {
        // A non-empty data path is returned unchanged, and otherwise the art is resolved from the
        // stored path.
        if (FileNames.isNonEmpty(dataPath)) {
            return dataPath;
        }

        // The stored data path is looked up by media id before album-art resolution.
        final String mediaPath = getDataPath(mediaId);
        return (resolveAlbumArt(request, result, mediaId, mediaPath, 2));
    }

    @Override
    protected final String[] getProjection() {
        return new String[] {
            MediaStore.Video.Thumbnails.VIDEO_ID,
            MediaStore.Video.Media.DATA
        };
    }

    /**
     * Returns the subset of idList that exists as rows in the external Files table, with no
     * media-type filter. It returns null when the query gives no cursor.
     */
    @Override
    protected final List<Integer> findIds(final List<Integer> idList) {
        String[] projection = new String[] {
                Video.Media._ID
        };

        StringBuilder sb = new StringBuilder();
        // Builds a literal IN list. For example, [4, 7] gives "_id IN (4,7)", and an empty list
        // gives "_id IN ()".
        sb.append(Video.Media._ID).append(" IN (");
        for (Iterator<Integer> iterator = idList.iterator(); iterator.hasNext();) {
            sb.append(iterator.next());
            if (iterator.hasNext()) {
                sb.append(",");
            }
        }
        sb.append(")");

        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor cursor = ExtendMediaManager.getInstance().query(uri, projection, sb.toString(), null,
                null);

        if (cursor == null) {
            return null;
        }
        int idIndex = cursor.getColumnIndexOrThrow(Video.Media._ID);
        // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop does not
        // run and an empty list is returned.
        cursor.moveToFirst();

        List<Integer> ids = new LinkedList<Integer>();

        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(idIndex);
            ids.add(id);
            cursor.moveToNext();
        }

        cursor.close();
        return ids;
    }

    @Override
    protected final String getBucketColumn() {
        return MediaStore.Video.Thumbnails.VIDEO_ID;
    }

    @Override
    protected final String getTitleColumn() {
        return Video.Media.DATA;
    }

    @Override
    public final String getBaseUrl() {
        return "2" + "$";
    }

    @Override
    protected final String getUpnpClass() {
        return "object.item.videoItem";
    }
}
