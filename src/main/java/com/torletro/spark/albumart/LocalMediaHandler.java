/*
 * Exposes a device's local media store as browsable containers and items for a DLNA-style browse
 * tree. Browse requests reach the abstract query hooks through browseByField, browseById or
 * browseByDate, which build SQL selections that subclasses run in queryRows. queryMediaWithArgs
 * turns cached thumbnail buckets into paged container entries. ColumnMap converts cursor rows or
 * records into item metadata with durations, dates and content URIs. The request's enabled flag
 * picks how thumbnails are fetched: through the content resolver, or through a ticket-keyed
 * thumbnail cache that queues missing art. The nested handlers delete items (LocalHandler) and
 * pick random items that have album art (BrowseHandler).
 */
package com.torletro.spark.albumart;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.torletro.content.ExtendMediaManager;
import com.torletro.media.CLMediaExtractor;
import com.torletro.media.CLMediaFormat;
import com.torletro.media.DataSource;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.ContainerEntry;
import com.torletro.spark.browse.DispatchNode;
import com.torletro.spark.browse.ItemEntry;
import com.torletro.spark.browse.ItemMetadata;
import com.torletro.spark.browse.ItemMetadata.ResourceEntry;
import com.torletro.spark.browse.MediaContentUris;
import com.torletro.spark.bucket.BucketCache;
import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.spark.bucket.ThumbnailMapProvider;
import com.torletro.util.AlbumArtUtils;
import com.torletro.util.DlnaUtil;
import com.torletro.util.MediaStoreUtils;
import com.torletro.util.ReflectiveLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base node for one media type; subclasses supply the content URIs, projection, column names, base
 * URL and UPnP class that the shared query and metadata code reads.
 */
public abstract class LocalMediaHandler extends DispatchNode implements MediaContentUris {
    private static final String TAG = "d";

    /**
     * Shared day-precision formatter used by buildItem for the dateTaken value, so times of day
     * are dropped.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Obtained once from the constructor's context and reused for bucket paging, thumbnail lookups
     * and the change notification after deletes.
     */
    protected ContentResolver contentResolver = null;

    public LocalMediaHandler(Context context, String id, String title) {
        super(id, title);
        contentResolver = context.getContentResolver();
    }

    /**
     * Passes its second argument into the selection slot and its fourth into the sort-order slot.
     * It passes sel as the group-by clause and leaves the selection args and having clause null.
     */
    protected void queryMedia(final String[] projections, final String sortby, final String defSort, final BrowseRequest browseReq, final BrowseResult browseRst, final String sel, final ThumbnailCursorMapper mapper, final ThumbnailMapProvider tmp) {
        queryMediaWithArgs(projections, sortby, null, defSort, browseReq, browseRst, sel, null, mapper, tmp);
    }

    /**
     * Asks BucketCache for the grouped buckets under the request's objectId, then pages them with
     * startIndex and maxCount. Each bucket becomes a ContainerEntry whose id is the bucket
     * position and whose child count is the bucket's refCount.
     */
    protected void queryMediaWithArgs(final String[] projections, final String selection, final String[] selectionArgs, final String sortOrder, final BrowseRequest browseReq, final BrowseResult browseRst, final String groupBy, final String having, final ThumbnailCursorMapper mapper, final ThumbnailMapProvider tmp) {
        final ArrayList<ThumbnailItem> bucket = BucketCache.createBuckets(contentResolver, getContentUri(), browseReq.objectId, projections, selection, selectionArgs, sortOrder, groupBy, having, mapper, tmp);
        // A null bucket list means no result, so the total is zeroed and no entries are added.
        if (bucket == null) {
            browseRst.totalMatches = 0;
            return;
        }
        // The page read and the later size read both happen while holding the list's monitor, so
        // they see the same list.
        synchronized (bucket) {
            List<ThumbnailItem> subBucket = null;
            // An enabled request reads the range with the content resolver. Otherwise the range is
            // resolved by path under the result's ticket.
            if (browseReq.enabled == true) {
                subBucket = BucketCache.getBucketRangeWithResolver(contentResolver, bucket, (int) browseReq.startIndex, (int) browseReq.maxCount);
            } else {
                subBucket = BucketCache.getBucketRangeWithPath(browseRst.ticket, bucket, (int) browseReq.startIndex, (int) browseReq.maxCount);
            }
            if (subBucket != null) {
                for (int i = 0; i < subBucket.size(); i++) {
                    final ThumbnailItem item = subBucket.get(i);
                    // startIndex and maxCount are narrowed to int above, so values beyond the int
                    // range are truncated before paging.
                    ContainerEntry container = new ContainerEntry(String.valueOf(item.position), "", item.label, item.name, item.extra, item.path, item.orientation);
                    browseRst.addEntry(container);
                    container.setChildCount(item.refCount);
                }
                // The total is the size of the whole bucket list, not of the page, so a client can
                // page through the rest.
                browseRst.totalMatches = bucket.size();
            } else {
                browseRst.totalMatches = 0;
            }
        }
    }

    /**
     * The three cases are tried in order: a request with criteria ignores filedName entirely; a
     * root field or a real path matches rows whose field equals the path; anything else selects
     * rows with no value in that field.
     */
    final protected void browseByField(final String filedName, final String sortOrder, final BrowseRequest browseReq, final BrowseResult browseRst) {
        final boolean isRoot = filedName.equalsIgnoreCase("parent");

        if (browseReq.hasCriteria()) {
            queryRows(null, null, sortOrder, browseReq, browseRst);
        } else {
            // && binds tighter than ||, so a field named parent (any case) always takes this
            // branch. Otherwise the path must be non-empty and not "0". For example, path "17"
            // gives "parent = ?" bound to "17".
            if (isRoot || browseReq.path != null && browseReq.path.length() > 0 && !browseReq.path.equals("0")) {
                final String where = filedName + " = ?";
                final String[] selectionArgs = new String[]{ browseReq.path };
                queryRows(where, selectionArgs, sortOrder, browseReq, browseRst);
            } else {
                // An empty path or "0" selects top-level rows, treating NULL, the empty string and
                // 0 alike as no value.
                final StringBuilder bldr = new StringBuilder(256);
                bldr.append(filedName).append(" IS NULL OR ")
                    .append(filedName).append(" = '' OR ")
                    .append(filedName).append(" = 0");
                final String where = bldr.toString();
                queryRows(where, null, sortOrder, browseReq, browseRst);
            }
        }
        // Entry ids are prefixed with the request path so they can be resolved back to this branch
        // later.
        browseRst.prefixIds(browseReq.path);
    }

    /**
     * Looks up a single row by the numeric id that ends the path, then prefixes the result ids
     * with the full path.
     */
    final protected void browseById(final BrowseRequest browseReq, final BrowseResult browseRst) {
        final String where = "_id=?";
        // Takes the text after the last underscore. For example, "photo_12_345" yields "345". A
        // path without an underscore is used whole, because lastIndexOf returns -1 and the
        // substring starts at 0.
        final String idPath = browseReq.path.substring(browseReq.path.lastIndexOf("_")+1);
        final String id = idPath;
        final String[] selectionArgs = new String[]{ id } ;
        queryRows(where, selectionArgs, null, browseReq, browseRst);
        browseRst.prefixIds(browseReq.path);
    }

    /**
     * jdate is a count of days since the epoch. The method selects rows in bucketId that fall on
     * that day, judged by DATE_TAKEN in milliseconds, or by DATE_MODIFIED in seconds when
     * DATE_TAKEN is missing or negative.
     */
    protected void browseByDate(final String bucketId, final String jdate, final String sortOrder, final BrowseRequest browseReq, final BrowseResult browseRst) {
        // A non-numeric jdate throws NumberFormatException here, before any query is built.
        final int date = Integer.parseInt(jdate);

        // Day bounds in milliseconds to match DATE_TAKEN. For example, jdate "19000" gives
        // 1641600000000 up to, but not including, 1641686400000. The long casts keep the product
        // from overflowing int.
        final String timeFrom = String.valueOf(((long)date) * 86400000);
        final String timeTo = String.valueOf(((long)(date + 1)) * 86400000);

        // The same day bounds in seconds to match DATE_MODIFIED. For example, 19000 gives
        // 1641600000 up to 1641686400.
        final String secFrom = String.valueOf(((long) date) * 86400);
        final String secTo = String.valueOf(((long)(date + 1)) * 86400);

        final StringBuilder where = new StringBuilder(256);
        // SQL gives AND priority over OR, so inside the parentheses the DATE_TAKEN window forms
        // one alternative and the DATE_MODIFIED window (used only when DATE_TAKEN is null or
        // negative) forms the other. A negative date instead collects the rows of the bucket whose
        // DATE_TAKEN is null, empty or negative.
        if (date >= 0) {
            where.append("bucket_id = ?").append(" AND ")
                .append("(")
                    .append(Images.Media.DATE_TAKEN).append(" IS NOT NULL").append(" AND ")
                    .append(Images.Media.DATE_TAKEN).append(" >= ").append("0").append(" AND ")
                    .append(Images.Media.DATE_TAKEN).append(" >= ").append(timeFrom).append(" AND ")
                    .append(Images.Media.DATE_TAKEN).append(" < ").append(timeTo)
                .append(" OR ")
                    .append("(")
                        .append(Images.Media.DATE_TAKEN).append(" IS NULL").append(" OR ")
                        .append(Images.Media.DATE_TAKEN).append(" < 0")
                    .append(")")
                    .append(" AND ")
                    .append(Images.Media.DATE_MODIFIED).append(" IS NOT NULL").append(" AND ")
                    .append(Images.Media.DATE_MODIFIED).append(" >= ").append("0").append(" AND ")
                    .append(Images.Media.DATE_MODIFIED).append(" >= ").append(secFrom).append(" AND ")
                    .append(Images.Media.DATE_MODIFIED).append(" < ").append(secTo)
                .append(")");
        } else {
            where.append("bucket_id = ?").append(" AND ")
                .append("(")
                    .append(Images.Media.DATE_TAKEN).append(" IS NULL").append(" OR ")
                    .append(Images.Media.DATE_TAKEN).append(" = ").append("''").append(" OR ")
                    .append(Images.Media.DATE_TAKEN).append(" < ").append(0)
                .append(")");
        }

        // Only the bucket id is bound as an argument; the time bounds are numbers written straight
        // into the clause.
        final String[] selectionArgs = new String[]{ bucketId };

        queryRows(where.toString(), selectionArgs, sortOrder, browseReq, browseRst);
        // Ids are prefixed with a bucket_date_day path, so for bucket "42" and day "19000" the
        // prefix is "42_date_19000".
        browseRst.prefixIds(bucketId + "_date_" + jdate);
    }

    // Formats a duration in milliseconds as HH:mm:ss
    protected static String isBlankOrSelf(String arg)
    {
        // A null argument returns the empty string.
        String res = "";
        if(arg != null)
        {
            // Any colon means the text is taken as already formatted and returned unchanged.
            if(arg.indexOf(":")!=-1)
            {
                res = arg; //already HH:mm:ss
            }
            else
            {
                double duration = 0.0;
                try
                {
                    // On a parse failure duration stays 0, so the result becomes "00:00:00".
                    duration = Double.parseDouble(arg);
                }
                catch(NumberFormatException ne)
                {
                    System.out.println(" parse double error!! " + ne);
                }
                // The value is cast to int before dividing, so fractional milliseconds are
                // dropped. For example, "3725000" gives 3725 s, then h=1, remainder 125, mi=2,
                // s=5, so the result is "01:02:05".
                int s = (int)duration / 1000;
                int h = 0;
                int mi = 0;
                if(s >= 3600)
                {
                    h = s/3600;
                }
                s = s%3600;
                if(s >= 60)
                {
                    mi = s/60;
                }
                s = s%60;

                String hour = Integer.toString(h);
                String min = Integer.toString(mi);
                String sec = Integer.toString(s);
                // Each part is padded to at least two digits. Hours are not wrapped, so 100 or
                // more hours print as three digits.
                if (hour.length()<=1)
                {
                    hour = "0"+hour;
                }
                if (min.length()<=1)
                {
                    min = "0"+min;
                }
                if (sec.length()<=1)
                {
                    sec = "0"+sec;
                }

                res = hour + ":" + min + ":" + sec;
            }
        }
        return res;
    }

    /**
     * Subclass hook that runs the selection against its media table and fills browseRst with
     * entries and totalMatches. Every browse and delete path in this file goes through it.
     */
    protected abstract void queryRows(final String where, final String[] selectionArgs, final String orderBy, final BrowseRequest browseReq, final BrowseResult browseRst);

    /**
     * Returns the empty string for a null path. When the request is not enabled, the cached
     * thumbnail path is used if present. Otherwise a thumbnail request is queued under the
     * result's ticket and the empty string is returned for now. An enabled request fetches the
     * thumbnail through the content resolver instead.
     */
    protected final String resolveAlbumArt(final BrowseRequest browseReq, final BrowseResult browseRst, final long id, final String path, final int type) {
        String albumArt = "";
        if (path != null) {
            if (browseReq.enabled == false) {
                try {
                    albumArt = ThumbnailCache.getThumbnailPath(id, path, type);
                } catch (FileNotFoundException e) {
                    ReflectiveLog.logError(TAG, e);
                    albumArt = null;
                }
                // A missing cache entry and a FileNotFoundException both end here, so both queue a
                // generation request.
                if (albumArt == null) {
                    albumArt = "";
                    ThumbnailCache.addRequest(browseRst.ticket, id, path, type);
                }
            } else {
                albumArt = ThumbnailCache.getThumbnail(contentResolver, id, path, type);
            }
        }
        return albumArt;
    }

    /**
     * Subclass hook giving the art path for an id; BrowseHandler drops any pick for which it
     * returns null or empty.
     */
    protected abstract String getArtPath(final BrowseRequest browseReq, final BrowseResult browseRst, final long id, final String path);

    /**
     * Builds a JPEG thumbnail resource whose local URL and file path are both the given path. It
     * returns null only for a null path; an empty string still yields an entry.
     */
    protected static ResourceEntry createThumbnailMetadata(final String path) {
        ResourceEntry resourceMetadata = null;
        if (path != null) {
            resourceMetadata = new ResourceEntry();
            resourceMetadata.setValue("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
            resourceMetadata.setValue("localurl", path);
            resourceMetadata.setValue("filepath", path);
        }
        return resourceMetadata;
    }

    /**
     * resolveAlbumArt maps a null path to the empty string, so a null return here arises only if
     * ThumbnailCache.getThumbnail returns null.
     */
    protected final ResourceEntry createAlbumArtMetadata(final BrowseRequest browseReq, final BrowseResult browseRst, final long id, final String path, final int type) {
        final String albumArt = resolveAlbumArt(browseReq, browseRst, id, path, type);
        return createThumbnailMetadata(albumArt);
    }

    /**
     * Reads the _data column of the first row with the given _id. It returns null when the query
     * yields no cursor or no rows, and closes the cursor in both cases.
     */
    final protected String getDataPath(final long id) {
        final String[] projections = new String[] { MediaColumns.DATA };
        final String where = MediaColumns._ID + "=?";
        final String[] selectionArgs = new String[] { String.valueOf(id) };
        final Cursor c = ExtendMediaManager.getInstance().query(getContentUri(), projections, where, selectionArgs, null);
        String path = null;
        if (c != null) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
            c.close();
        }
        return path;
    }

    /**
     * Returns which of the given ids exist in the content URI, in cursor order. It returns null
     * when the query yields no cursor.
     */
    protected List<Integer> findIds(final List<Integer> ids) {
        final String[] projections = new String[] { Images.Media._ID };
        final StringBuilder bldr = new StringBuilder();
        // The ids are Integers appended as plain numbers, so no quoting is needed. For example,
        // [3, 8, 11] gives "_id IN (3,8,11)".
        bldr.append(Images.Media._ID).append(" IN (");
        Iterator<Integer> i = ids.iterator();
        while(i.hasNext()) {
            bldr.append(i.next());
              if (i.hasNext()) {
                  bldr.append(",");
              }
        }
        bldr.append(")");
        Cursor result = ExtendMediaManager.getInstance().query(getContentUri(), projections, bldr.toString(), null, null);
        if (result != null) {
            final int idIdx = result.getColumnIndexOrThrow(Images.Media._ID);
            // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
            // and an empty list is returned.
            result.moveToFirst();
            final List<Integer> foundIds = new LinkedList<Integer>();
            while(!result.isAfterLast()) {
                foundIds.add(result.getInt(idIdx));
                result.moveToNext();
            }
            result.close();
            return foundIds;
        }
        return null;
    }

    /**
     * BrowseHandler reads its ids from this column of the root-URI cursor in the music case.
     */
    protected abstract String getBucketColumn();

    /**
     * BrowseHandler reads this column of the root-URI cursor as the data path passed to
     * getArtPath.
     */
    protected abstract String getTitleColumn();

    /**
     * Probes the real duration of .ape and .wma files (suffix checked case-insensitively) with the
     * media extractor. It returns milliseconds as a decimal string, and "0" for any other file, a
     * null or empty path, or a failure.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static String getDurationFromEngine(String strPath)
    {
        if(strPath!=null && !strPath.isEmpty())
        {
            if (strPath.toLowerCase().endsWith(".ape") || strPath.toLowerCase().endsWith(".wma"))
            {
                String duration = "0";
                Log.d(TAG, "[getDurFromEngine] path : " + strPath);
                CLMediaExtractor extractor = null;
                try
                {
                    HashMap<String, String> HashMapTemp = new HashMap<String, String>();
                    // This header entry is passed into the extractor's data source for these two
                    // formats.
                    HashMapTemp.put("CL-Use-FFmpeg-Extractor", "1");
                    extractor = CLMediaExtractor.createExtras(new DataSource.Builder(strPath).headers(HashMapTemp).build());
                    int trackCount = extractor.getTrackCount();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        MediaFormat format = extractor.getTrackFormat(i);
                        if (CLMediaFormat.isAudio(format))
                        {
                            if(format.containsKey(MediaFormat.KEY_DURATION))
                            {
                                // MediaFormat durations are in microseconds, so dividing by 1000
                                // gives milliseconds for isBlankOrSelf.
                                duration = String.valueOf(format.getLong(MediaFormat.KEY_DURATION)/1000);
                            }
                            // Only the first audio track is considered; if it has no duration key
                            // the result stays "0".
                            break;
                        }
                    }
                }
                catch(Exception ce)
                {
                    Log.e(TAG, "[getDurFromEngine] Cannot get metadata about file: " + strPath, ce);
                }
                finally
                {
                    // Runs after success and after a failure alike, so the extractor is released
                    // whenever it was created.
                    if (extractor != null)
                    {
                        extractor.release();
                    }
                }
                Log.d(TAG, "[getDurFromEngine] duration : " + duration);
                return duration;
            }
            else
            {
                return "0";
            }
        }
        else
        {
            Log.d(TAG, "[getDurFromEngine] path is not illegal");
            return "0";
        }
    }

    /**
     * URI for individual media rows, used by getDataPath, findIds, bucket creation and
     * BrowseHandler's id-only query.
     */
    protected abstract Uri getContentUri();

    /**
     * URI that BrowseHandler queries first for music requests, with the getProjection columns.
     */
    protected abstract Uri getRootUri();

    protected abstract String[] getProjection();

    /**
     * Prefix for each item's url resource; the row id is appended to it.
     */
    public abstract String getBaseUrl();

    /**
     * Written as the upnpclass property of every item built here.
     */
    protected abstract String getUpnpClass();

    /**
     * Caches the cursor column indexes once per cursor so each row can be turned into ItemMetadata
     * without repeated lookups.
     */
    protected final class ColumnMap {
        /**
         * -1 marks a column absent from the cursor; the optional fields are skipped when their
         * index is negative.
         */
        int idIndex = -1;
        int titleIndex = -1;
        int albumIndex = -1;
        int descriptionIndex = -1;
        int dataIndex = -1;
        int sizeIndex = -1;
        int mimeIndex = -1;
        int orientationIndex = -1;
        int dateTakenIndex = -1;
        int durationIndex = -1;
        int resolutionIndex = -1;
        int artistIndex = -1;
        int albumIdIndex = -1;
        int sortIndex = -1;
        int trackIndex = -1;

        /**
         * getColumnIndex returns -1 for missing columns, so one map can serve cursors with
         * different projections.
         */
        public ColumnMap(final Cursor cursor) {
            idIndex = cursor.getColumnIndex("_id");
            titleIndex = cursor.getColumnIndex("title");
            dataIndex = cursor.getColumnIndex("_data");
            sizeIndex = cursor.getColumnIndex("_size");
            mimeIndex = cursor.getColumnIndex("mime_type");
            albumIndex = cursor.getColumnIndex("bucket_display_name");
            // Falls back to the album column when the cursor has no bucket display name.
            if (albumIndex < 0) {
                albumIndex = cursor.getColumnIndex("album");
            }
            descriptionIndex = cursor.getColumnIndex("description");
            // Falls back to the display name when there is no description column.
            if (descriptionIndex < 0) {
                descriptionIndex = cursor.getColumnIndex("_display_name");
            }
            orientationIndex = cursor.getColumnIndex("orientation");
            resolutionIndex = cursor.getColumnIndex("resolution");
            durationIndex = cursor.getColumnIndex("duration");
            albumIdIndex = cursor.getColumnIndex("album_id");
            artistIndex = cursor.getColumnIndex("artist");
            // Dates are read from the fmDateTaken column, which buildItem treats as milliseconds.
            dateTakenIndex = cursor.getColumnIndex("fmDateTaken");
            trackIndex = cursor.getColumnIndex("track");
        }

        /**
         * Leaves every index at -1; buildFromRecord reads no indexes, so it works on such a map.
         */
        public ColumnMap() {
        }

        /**
         * Id, title, album, description, data, mime type and size are read without an index check.
         * The remaining fields are added only when their column exists.
         */
        public final ItemMetadata buildItem(final Cursor cursor) {
            final ItemMetadata itemMetadata = new ItemMetadata();
            final ResourceEntry resourceMetadata = new ResourceEntry();

            final String id = cursor.getString(idIndex);
            final String title = cursor.getString(titleIndex);
            final String album = cursor.getString(albumIndex);
            final String description = cursor.getString(descriptionIndex);
            final String path = cursor.getString(dataIndex);
            final String mimeType = cursor.getString(mimeIndex);
            final String size = cursor.getString(sizeIndex);

            if (orientationIndex >= 0) {
                String orientation = cursor.getString(orientationIndex);
                resourceMetadata.setValue("orientation", orientation);
            }

            if (resolutionIndex >= 0) {
                final String resolution = cursor.getString(resolutionIndex);
                resourceMetadata.setValue("resolution", resolution);
            }

            if (durationIndex >= 0) {
                // A null or "0" duration is replaced by a probe of the file. For files other than
                // .ape and .wma the probe gives "0", so the value shows as "00:00:00".
                if(cursor.getString(durationIndex) == null || cursor.getString(durationIndex).equals("0")) {
                    resourceMetadata.setValue("duration", isBlankOrSelf(getDurationFromEngine(path)));
                }
                else {
                    final String duration = cursor.getString(durationIndex);
                    resourceMetadata.setValue("duration", isBlankOrSelf(duration));
                }
            }

            // The -1 default means no date column, which keeps dateTaken out of the resource
            // unless date_modified supplies one.
            long dateTaken = -1;
            if (dateTakenIndex >= 0) {
                dateTaken = cursor.getLong(dateTakenIndex);
            }

            // date_modified is in seconds, so it is scaled to milliseconds. For example,
            // 1641600000 becomes 1641600000000.
            if(dateTaken <= 0 )
            {
                int date_modified_Index = cursor.getColumnIndex("date_modified");
                if (date_modified_Index >= 0) {
                    // second to ms
                    dateTaken = cursor.getLong(date_modified_Index)*1000l;
                }
            }
            // A zero value still passes this check and is formatted as the epoch day.
            if (dateTaken >= 0) {
                resourceMetadata.setValue("dateTaken", DATE_FORMAT.format(new Date(dateTaken)));
            }
            if (artistIndex >= 0) {
                itemMetadata.setProperty("artist", cursor.getString(artistIndex));
            }
            if (albumIdIndex >= 0) {
                itemMetadata.setProperty("albumId", cursor.getString(albumIdIndex));
            }
            if (trackIndex >= 0) {
                itemMetadata.setProperty("songTrackID", cursor.getString(trackIndex));
            }
            // The local URL is the external Files content URI with the row id appended, for
            // example .../external/file/345.
            Uri mUri = MediaStore.Files.getContentUri("external");
            String mContentUri = Uri.withAppendedPath(mUri, id).toString();
            Log.i(TAG, "configureMetadata content uri = " + mContentUri);
            itemMetadata.setProperty("filePath", path);
            itemMetadata.setProperty("title", title);
            // String concatenation turns a null description into the text null before the URI
            // suffix.
            itemMetadata.setProperty("description", description + " content uri: " + mContentUri);
            itemMetadata.setProperty("album", album);
            itemMetadata.setProperty("upnpclass", getUpnpClass());
            resourceMetadata.setValue("size", size);
            // The network URL is getBaseUrl() followed directly by the row id, with no separator
            // added.
            resourceMetadata.setValue("url", getBaseUrl() + id);
            resourceMetadata.setValue("localurl", mContentUri);
            resourceMetadata.setValue("filepath", path);
            resourceMetadata.setValue("mimetype", mimeType);
            resourceMetadata.setValue("protocolInfo", DlnaUtil.buildProtocolInfo(mimeType));
            itemMetadata.addResource(resourceMetadata);
            return itemMetadata;
        }

        /**
         * Builds metadata holding only the title, album and artist properties, with no resource
         * attached.
         */
        final public static ItemMetadata buildMetadata(String title, String album, String artist)
        {
            ItemMetadata itemMetadata = new ItemMetadata();
            itemMetadata.setProperty("title", title);
            itemMetadata.setProperty("album", album);
            itemMetadata.setProperty("artist", artist);
            return itemMetadata;
        }

        /**
         * Builds the same properties and resource as buildItem, but from a MediaRecord instead of
         * a cursor row, and without orientation, resolution or dateTaken.
         */
        public final ItemMetadata buildFromRecord(final MediaRecord record) {
            final ItemMetadata itemMetadata = new ItemMetadata();
            final ResourceEntry resourceMetadata = new ResourceEntry();

            final String id = record.id;
            final String title = record.title;
            final String album = record.album;
            final String path = record.data;
            final String mimeType = record.mimeType;

            // The probed duration is written back into the record, so a later call can reuse it. A
            // probe that yields "0" will be repeated on the next call.
            if (record.duration == null || record.duration.equals("0")) {
                final String duration = getDurationFromEngine(path);
                record.duration = duration;
            }
            resourceMetadata.setValue("duration", isBlankOrSelf(record.duration));
            itemMetadata.setProperty("artist", record.artist);
            itemMetadata.setProperty("albumId", record.albumId);
            itemMetadata.setProperty("songTrackID", record.trackId);
            Uri mUri = MediaStore.Files.getContentUri("external");
            String mContentUri = Uri.withAppendedPath(mUri, id).toString();
            Log.i(TAG, "configureMetadata content uri = " + mContentUri);
            itemMetadata.setProperty("filePath", path);
            itemMetadata.setProperty("title", title);
            // Unlike buildItem, the description holds only the content URI text.
            itemMetadata.setProperty("description", " content uri: " + mContentUri);
            itemMetadata.setProperty("album", album);
            itemMetadata.setProperty("upnpclass", getUpnpClass());
            resourceMetadata.setValue("size", record.size);
            resourceMetadata.setValue("url", getBaseUrl() + id);
            resourceMetadata.setValue("localurl", mContentUri);
            resourceMetadata.setValue("filepath", path);
            resourceMetadata.setValue("mimetype", mimeType);
            resourceMetadata.setValue("protocolInfo", DlnaUtil.buildProtocolInfo(mimeType));
            itemMetadata.addResource(resourceMetadata);
            return itemMetadata;
        }
    }

    /**
     * Child node whose delete support relies on the outer handler's queryRows and contentResolver.
     */
    protected abstract class LocalHandler extends DispatchNode {

        public LocalHandler(final String id, final String title) {
            super(id, title);
        }

        /**
         * Uses the fixed id "localmedia".
         */
        public LocalHandler(final String title) {
            super("localmedia", title);
        }

        /**
         * Builds the container from this node's own id and title together with the requested
         * object id.
         */
        @Override
        final public ContainerEntry createContainer(final String objectId) {
            ContainerEntry containerMetadata = new ContainerEntry(this.id, objectId, this.title);
            return containerMetadata;
        }

        /**
         * Deletes each listed item: its media store row first, then its file on disk. A single
         * change notification follows. Nothing is done when the request path is null or empty.
         */
        @Override
        final public void updateObjects(final BrowseRequest request, final JSONArray items, final BrowseResult result) {
            if (request.path == null || request.path.length() == 0) {
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                String item_path = "";
                try {
                    // An unreadable array element is logged and skipped; the loop goes on with the
                    // next one.
                    item_path = items.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                // The item id is the text after the last underscore, as in browseById.
                final String idStr = item_path.substring(item_path.lastIndexOf("_")+1);
                final String[] selectionArgs = new String[] { idStr };
                BrowseResult tempRst = new BrowseResult();
                // A scratch result is used so the lookup adds no entries to the caller's result; a
                // miss skips the delete for this id.
                queryRows(MediaStore.Images.Media._ID + "=?", selectionArgs, null, request, tempRst);
                if (tempRst.totalMatches != 0) {
                    // The row is removed from the external Files table by _id. The file path was
                    // already captured in tempRst, so it can still be read afterwards.
                    ExtendMediaManager.getInstance().delete(MediaStoreUtils.EXTERNAL_FILES_URI, MediaStore.Images.Media._ID + "=?", selectionArgs);
                    final ItemMetadata metadata = tempRst.getEntry(0).metadata;
                    String path = metadata.getFirstResource().getValue("filepath");
                    if (path != null) {
                        final File file = new File(path);
                        try {
                            ReflectiveLog.logWithLevel("d", TAG, "To delete file " + path);
                            // A false return and a SecurityException are both logged only. The row
                            // stays deleted even when the file remains.
                            if (!file.delete()) {
                                ReflectiveLog.logWithLevel("w", TAG, "Failed to delete file " + path);
                            }
                        } catch (SecurityException se) {
                            ReflectiveLog.logWithLevel("w", TAG, "Security Exception thrown when deleting file " + path);
                        }
                    }
                }
            }
            contentResolver.notifyChange(Uri.parse("content://media"), null);
        }
    }

    /**
     * Returns up to maxCount random items that have album art, for display as a preview set.
     */
    protected final class BrowseHandler extends LocalHandler {

        public BrowseHandler(final String title) {
            super(title);
        }

        /**
         * The total reports the size of the candidate cursor, not how many items were returned.
         */
        @Override
        final public void browse2(final BrowseRequest request, final BrowseResult result) {
            result.callerId = request.objectId;
            // Setting enabled makes resolveAlbumArt and queryMediaWithArgs use the
            // content-resolver branch for this request.
            request.enabled = true;
            Cursor cursor = null; // cache cursor
            int ndxDataPath = -1;
            int ndxId = -1;
            // A music object id queries the root URI with the subclass projection. Other ids query
            // the content URI for _id only.
            if (request.objectId.indexOf("music") >= 0 ) { // add for music folder
                String[] projections = getProjection();
                try {
                    cursor = ExtendMediaManager.getInstance().query(getRootUri(), projections, null, null, null);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (SecurityException se) {
                    ReflectiveLog.logWithLevel("w", TAG, "browse() " + se.getMessage());
                }
                if(cursor != null) {
                    // An empty root cursor is closed and replaced by an id-only query of the
                    // content URI. No data path is read, so getArtPath then receives null.
                    if(cursor.getCount() == 0) {
                    	cursor.close(); // wipe cached cursor
                        projections = new String[]{ MediaStore.Images.Media._ID };
                        cursor = ExtendMediaManager.getInstance().query(getContentUri(), projections, null, null, null);
                        ndxId = 0;
                    } else {
                        // In the music case the id comes from the bucket column and the data path
                        // from the title column.
                        ndxId = cursor.getColumnIndex(getBucketColumn());
                        ndxDataPath = cursor.getColumnIndex(getTitleColumn());
                    }
                }
            } else {
                final String[] projections = new String[]{ MediaStore.Images.Media._ID };
                try {
                    cursor = ExtendMediaManager.getInstance().query(getContentUri(), projections, null, null, null);
                } catch (SecurityException e) {
                    ReflectiveLog.logWithLevel("w", TAG, "browse() " + e.getMessage());
                }
                ndxId = 0;
            }
            // A failed or empty query gives zero matches and returns, closing any cursor that was
            // opened.
            if (cursor == null || cursor.getCount() == 0) {
                result.totalMatches = 0;
                if(cursor!=null)
                {
                    cursor.close();
                }
                return;
            }
            int total = cursor.getCount();
            Date seed = new Date();
            // Seeded with the current time, so the picks differ between calls.
            Random rnd = new Random(seed.getTime());
            // number of random picks without album art; gives up after 3
            int max_hit_count = 0;
            int added = 0;
            // maxCount of zero or less adds nothing. Once three picks have missed, the next pass
            // stops the loop, so fewer than maxCount items can come back.
            while (added < request.maxCount) {
                // Picks are made with replacement, so the same row can appear more than once.
                final int next = rnd.nextInt(total);
                cursor.moveToPosition(next);
                final ItemMetadata metadata = new ItemMetadata();
                final long id = cursor.getLong(ndxId);
                String dataPath = null;
                if (ndxDataPath >= 0)
                {
                    dataPath = cursor.getString(ndxDataPath);
                }
                if(request.objectId.indexOf("music")>=0){
                    final Uri albumArtUri = AlbumArtUtils.getAlbumArtUri(contentResolver, 0L, id);
                    // For music, a pick with no album art URI counts as a miss before getArtPath
                    // is called. The art URI is looked up with album id 0 and the row id.
                    if ((albumArtUri == null) && (max_hit_count < 3)) {
                        max_hit_count++;
                        continue;
                    } else if (max_hit_count >= 3) {
                        break;
                    }
                }
                // A null or empty art path also counts as a miss. After three misses, the next
                // pick ends the loop here even if it has art.
                String albumArt = getArtPath(request, result, id, dataPath);
                if ((albumArt == null || albumArt.length() == 0) && (max_hit_count < 3)) {
                    max_hit_count++;
                    continue;
                } else if (max_hit_count >= 3) {
                    break;
                }

                ReflectiveLog.logWithLevel("d", TAG, "HomeHandler::browse:[" + request.objectId + "] data:[" + dataPath + "] albumArt:[" + albumArt + "]");

                metadata.setProperty("albumArtURI", albumArt);
                metadata.setProperty("upnpclass", getUpnpClass());
                final String idValue = String.valueOf(id);
                // Each item's id is the row id and its parent is the request path.
                ItemEntry item = new ItemEntry(idValue, request.path, metadata);
                result.addEntry(item);
                added++;
            }
            cursor.close(); // wipe cached cursor
            result.totalMatches = total;
        }
    }
}
