/*
 * Publishes the device's images from the Android MediaStore as a browse tree, with child nodes
 * registered under fixed keys in the constructor. The all-images node and the inherited paths page
 * through the Files table with queryRows, which filters to image rows and attaches a thumbnail or
 * generated art to each item. The local-media node lists buckets and then routes
 * underscore-separated paths to date, id or bucket queries. The folder node lists storage roots
 * and then mixes MediaStore images with file-system subfolders, carrying a subfolder offset in
 * instance fields between pages of the same folder. The remaining overrides supply the URIs,
 * projections and column names the base handler queries with.
 */
package com.torletro.spark.albumart;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.content.ExtendMediaManager;
import com.torletro.huf4android.App;
import com.torletro.spark.bucket.ThumbnailMapProvider;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.ContainerEntry;
import com.torletro.spark.browse.ItemEntry;
import com.torletro.spark.browse.ItemMetadata;
import com.torletro.util.FileNames;
import com.torletro.util.MediaStoreUtils;
import com.torletro.util.ReflectiveLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class ImageBrowseGroup extends LocalMediaHandler {
    private static final String LOG_TAG = "f";

    private static final Uri QUERY_URI = imageUri;
    /**
     * Bucket listing columns; the bucket id and display name are the columns LocalMediaNode's
     * mapper reads at the root.
     */
    private static final String[] BUCKET_PROJECTION = new String[] {
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DATA,
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        MediaStore.Images.ImageColumns.ORIENTATION,
        MediaStore.Images.ImageColumns.DATE_TAKEN
    };

    /**
     * Used by queryRows; the last entry is a raw SQL expression that returns datetaken a second
     * time under the alias fmDateTaken.
     */
    public static String[] PROJECTION_FULL = new String[] {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DESCRIPTION,
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Files.FileColumns.DATE_TAKEN,
            "datetaken AS fmDateTaken"
    };

    /**
     * datetaken is returned under two aliases, date_id and date, which loadDateBuckets gives to
     * its mapper and also sorts on.
     */
    private static final String[] DATE_PROJECTION = new String[] {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.ORIENTATION,
            "datetaken AS date_id",
            "datetaken AS date",
            MediaStore.MediaColumns.DATA,
            MediaStore.Files.FileColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_MODIFIED
    };
    
    /**
     * Maps storage root paths to the integer ids used as root container ids; it is rebuilt on each
     * root listing of BrowseFolderNode and is null until the first one.
     */
    private Map<String, Integer> bucketMap = null;
    /**
     * Number of subfolder entries put on the first page of the folder held in folderOffsetPath;
     * later pages of that folder subtract it from startIndex.
     */
    private int folderOffset = 0;
    private String folderOffsetPath = null;

    protected class AllImagesNode extends LocalHandler {
        public AllImagesNode(String title) {
            super("all", title);
        }

        @Override
        public void browse2(BrowseRequest request, BrowseResult result) {
            // A null query makes queryRows use only the image media-type filter; the sort names no
            // direction, so SQLite sorts ascending.
            queryRows((String)null, (String[])null,
                    MediaStore.Images.Media.DATE_TAKEN, request, result);
        }
    }

    protected class SearchKeywordNode extends LocalHandler {
        public SearchKeywordNode(String title)
        {
            super(title);
        }

        @Override
        public void browse2(BrowseRequest request, BrowseResult result) {
        }
    }
    
    protected class LocalMediaNode extends LocalHandler {
        public LocalMediaNode(String title)
        {
            super(title);
        }

        @Override
        public void browse2(BrowseRequest request, BrowseResult result) {
            // Thumbnail lookup settings shared by the bucket listing and loadDateBuckets below.
            ThumbnailMapProvider provider = new ThumbnailMapProvider();
            provider.setUri(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI)
                    .setMediaIdColumn(MediaStore.Images.Thumbnails.IMAGE_ID)
                    .setThumbnailDataColumn(MediaStore.Images.Thumbnails.DATA);
            
            if (request.path == null || request.path.length() == 0) {
                ThumbnailCursorMapper mapper = new ThumbnailCursorMapper(MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, 3);
            
                // Buckets are ordered by display name, then bucket id, then title.
                queryMediaWithArgs(BUCKET_PROJECTION, null, null,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "," + MediaStore.Images.Media.BUCKET_ID + ","
                                + MediaStore.Images.Media.TITLE, request, result,
                        MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_TAKEN,
                        mapper, provider);
            } else {
                // Routing example: "123_date" splits into two parts and loads date groups of
                // bucket 123; "123_x" goes to browseById; "123_date_456" has three parts and calls
                // browseByDate with "123" and "456"; "123" alone, or four or more parts, lists the
                // bucket by BUCKET_ID. String.split drops trailing empty parts, so "123_" counts
                // as one part.
                String[] parts = request.path.split("_");
                if (parts.length == 2) {
                    if (parts[1].equals("date")) {
                        loadDateBuckets(parts[0], request, result, provider);
                    } else {
                        browseById(request, result);
                    }
                } else if (parts.length == 3) {
                    browseByDate(parts[0], parts[2], MediaStore.Images.Media.DATE_TAKEN + " ASC", request, result);
                } else {
                    browseByField(MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_TAKEN + " DESC", request, result);
                }
            }
        }
    }

    protected final class BrowseFolderNode extends LocalHandler {
        public BrowseFolderNode(String title)
        {
            super(title);
        }

        @Override
        public void browse2(BrowseRequest request, BrowseResult result) {
            // Without an application context nothing is added and totalMatches is left as it was.
            if (App.getAppContext() == null)
                return;

            if (request.path == null || request.path.length() == 0) {
                bucketMap = FileNames.getStorageIdMap(App.getAppContext());
                Iterator<Entry<String, Integer>> iter = bucketMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Entry<String, Integer> entry = (Entry<String, Integer>) iter.next(); 
                    String title = FileNames.getRootFolderName(App.getAppContext(), entry.getValue());
                    String mappedId = String.valueOf(MediaStoreUtils.getMediaId2(contentResolver, (String)entry.getKey()));
                    // The container id is the map's integer value, which the else branch parses
                    // back from request.path; the map key, the root's path, is passed separately.
                    ContainerEntry folder = new ContainerEntry(entry.getValue().toString(), "", title, null, null, (String)entry.getKey(), 0);
                    folder.setFolderCount(FileNames.countFiles((String)entry.getKey()));
                    // countChildFiles reads the parent id from request.path, so the request is
                    // overwritten before each count. After the loop it holds the last folder's
                    // mapped id.
                    request.path = mappedId;
                    folder.setChildCount(countChildFiles(request));
                    result.addEntry(folder);
                }
                // At the root, totalMatches is the number of storage roots.
                result.totalMatches = bucketMap.size();
            } else {
                String path = null;
                // A non-numeric path makes Integer.parseInt throw NumberFormatException.
                if (bucketMap != null && bucketMap.containsValue(Integer.parseInt(request.path))) {
                    Iterator<Entry<String, Integer>> iter = bucketMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Entry<String, Integer> entry = (Entry<String, Integer>) iter.next(); 
                        // The loop keeps going after a match, so if two roots shared an id the
                        // later one in iteration order would win.
                        if (Integer.parseInt(request.path) == (Integer)entry.getValue()) {
                            path = (String)entry.getKey();
                            request.path = String.valueOf(MediaStoreUtils.getMediaId2(contentResolver, path));
                        }
                    }                                           
                } else {
                    path = MediaStoreUtils.getDataPathById(contentResolver, Integer.parseInt(request.path));
                }
                
                // An id with no known path yields an empty result.
                if (path == null)
                    return;
                
                // Example: the first page of a folder prepended 4 subfolders, so folderOffset is
                // 4; a later request with startIndex 20 for the same folder keeps that offset and
                // asks the image query for index 16. A page of a different folder recounts the
                // offset from the file system first.
                if (request.startIndex > 0 && !path.equals(folderOffsetPath)) {
                    folderOffset = VideoBrowser.countSubfolders(path);
                    folderOffsetPath = path;
                }
                // When startIndex is at or below folderOffset it is left unchanged.
                if (request.startIndex > folderOffset) {
                    request.startIndex = request.startIndex - folderOffset;
                }

                // query image files 
                browseByField(MediaStore.Files.FileColumns.PARENT, MediaStore.Images.Media.DATE_TAKEN + " ASC", request, result);
                
                // Subfolders are listed only for the first page, and the offset is reset there.
                // folderOffset is instance state; a later page of another folder recounts it.
                if (request.startIndex == 0) {
                    // Reset here and counted up again by the loop below, one per subfolder added.
                    folderOffset = 0;
                    folderOffsetPath = path;
                    // browse file folder from file system
                    FilenameFilter fileNameFilter = new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            File file = new File(dir, name);
                            if (file.isDirectory() && !file.isHidden()) {
                                return true;
                            }
                            return false;
                        }
                    };

                    File dir = new File(path);
                    String[] children = dir.list(fileNameFilter);
                    // File.list returns null when the path is not a readable directory; returning
                    // here skips the adjustment at 227, so totalMatches is the image count alone.
                    if (children == null) {
                        return;
                    }
                    // Case-insensitive descending order, so names starting with Z come before
                    // names starting with a.
                    Arrays.sort(children, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            return ((String) o2).compareToIgnoreCase(((String)o1));
                        }
                    });

                    for (int i = 0; i < children.length; i++) {
                        File file = new File(dir, children[i]);
                        if (file.isDirectory()) {
                              String mappedId = String.valueOf(MediaStoreUtils.getMediaId2(contentResolver, file.getAbsolutePath()));
                              ContainerEntry folder = new ContainerEntry(mappedId, "", file.getName(), null, null, file.getAbsolutePath(), 0);
                              folder.setFolderCount(FileNames.countFiles(file.getAbsolutePath()));
                              // countChildFiles reads the id from request.path, so it is
                              // overwritten for each subfolder; after the loop it holds the last
                              // subfolder's id.
                              request.path = mappedId;
                              folder.setChildCount(countChildFiles(request));
                              result.addEntryFirst(folder);
                              folderOffset += 1;
                        }
                    }                                   
                }
                // On later pages folderOffset is the value kept or recounted above, so the total
                // stays subfolders plus images for every page of the same folder.
                result.totalMatches = folderOffset + result.totalMatches;
            }
        }
    }
    
    /**
     * Counts images in the Files table whose parent equals request.path. It returns 0 when
     * there is no result row.
     */
    private static int countChildFiles(BrowseRequest request) {
        // request.path is bound as the parent id and must hold a media id, not a file path.
        String[] selectionArgs = new String[] {request.path};
        String where = "media_type = "
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " and "
            + MediaStore.Files.FileColumns.PARENT + " = ?";
        
        Cursor cursor = null;
        try {
            // The row count comes back as a single column aliased file_count.
            String[] columns = {"COUNT(" + MediaStore.MediaColumns._ID + ") as file_count"};
            cursor = ExtendMediaManager.getInstance().query(MediaStore.Files.getContentUri("external"),
                    columns, where, selectionArgs, null);
        }catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (cursor != null && cursor.moveToFirst()) {
            int count = FileNames.parseInt(cursor.getString(cursor.getColumnIndex("file_count")));
            cursor.close();
            return count;
        }
        return 0;
    }

    protected void loadDateBuckets(String bucketId, BrowseRequest request, BrowseResult result, ThumbnailMapProvider provider) {
        // The mapper reads the aliased date_id and date columns from DATE_PROJECTION.
        ThumbnailCursorMapper mapper = new ThumbnailCursorMapper("date_id", "date", 3);
        String[] selectionArgs = new String[] {bucketId};
        // Rows are limited to the given bucket, newest date taken first.
        queryMediaWithArgs(DATE_PROJECTION, MediaStore.Images.ImageColumns.BUCKET_ID + "=?", selectionArgs, "date_id DESC", request, result,
                "date_id", MediaStore.Images.ImageColumns.DATE_TAKEN, mapper, provider);
        // Entry ids get the prefix bucketId + "_date"; LocalMediaNode sends three-part paths to
        // browseByDate using parts[0] and parts[2].
        result.prefixIds(bucketId + "_date");
    }

    @Override
    protected void queryRows(String query, String[] selectionArgs, String sort, BrowseRequest request, BrowseResult result) {
        Cursor cursor = null;
        try {
            String where = null;
            
            // An empty or blank query keeps only the media-type filter; otherwise the query is
            // joined with "and", so a caller's "bucket_id = ?" becomes the media-type test and
            // bucket_id = ?, with selectionArgs filling its placeholders.
            if (query == null || query.trim().equals("")) {
                where = MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            } else {
                where = MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " and " + query;
            }
            cursor = ExtendMediaManager.getInstance().query(MediaStore.Files.getContentUri("external"),
                    PROJECTION_FULL, where, selectionArgs, sort);
        }catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // A failed query and an empty result both report totalMatches 0 and add no entries.
        if (cursor == null) {
            result.totalMatches = 0;
            return;
        } else {
            if (cursor.getCount() == 0) {
                result.totalMatches = 0;
                cursor.close();
                return;
            }
        }

        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
        int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        ColumnMap columnMap = new ColumnMap(cursor);
        int count = cursor.getCount();
        long start = request.startIndex;
        // Example: 50 rows, startIndex 40, maxCount 20 gives endAt 60, clamped to 50, so rows 40
        // to 49 are returned. A negative endAt is also set to count.
        long endAt = request.startIndex + request.maxCount;

        if ((endAt > count) || ((endAt < 0)))
            endAt = count;
        ReflectiveLog.logWithLevel("d", LOG_TAG, "start:" + start + ", end:" + endAt);

        // A start past the last row gives an empty page with totalMatches 0; start equal to count
        // passes and gives no entries but the full total.
        if ((start < 0) || (start > (long)count)) {
            cursor.close();
            result.totalMatches = 0;
            return;
        }
        
        // Fetches thumbnails in one batch for the rows from start to endAt only.
        ThumbnailIdMap imageMap = new ThumbnailIdMap();
        imageMap
                .setIdColumn(idColumn)
                .setCursor(cursor)
                .setEndPosition(endAt)
                .setStartPosition(start)
                .setUri(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI)
                .setMediaIdColumn(MediaStore.Images.Thumbnails.IMAGE_ID)
                .setThumbnailDataColumn(MediaStore.Images.Thumbnails.DATA)
                .setContentResolver(contentResolver);
        // Maps image id to thumbnail file path; a null map sends every row to
        // createAlbumArtMetadata.
        HashMap<Long, String> thumbnailUriMap = imageMap.queryThumbnails();
        for (int i = (int)start; i < endAt; i++) {
            cursor.moveToPosition(i);

            long id = cursor.getLong(idColumn);
            String dataPath = cursor.getString(dataColumn);
            ItemMetadata metadata = columnMap.buildItem(cursor);

            ItemMetadata.ResourceEntry resource = null;

            String thumbnailPath = (thumbnailUriMap != null) ? thumbnailUriMap.get(id) : null;

            // A stored thumbnail path is used when present; otherwise art is produced from the
            // image's own data path.
            if (FileNames.isNonEmpty(thumbnailPath)) {
                resource = createThumbnailMetadata(thumbnailPath);
            } else {
                resource = createAlbumArtMetadata(request, result, id, dataPath, 3);
            }

            if (resource != null) {
                metadata.addResource(resource);
                // The resource's filepath value is also exposed as the albumArtURI property.
                metadata.setProperty(
                        "albumArtURI",
                        resource.getValue("filepath"));
            }
            result.addEntry(new ItemEntry(String.valueOf(id), null, metadata));
        }
        // totalMatches is the full row count, not the page size, so callers can page on.
        result.totalMatches = count;
        cursor.close();
        return;
    }

    public ImageBrowseGroup(Context context, String localizedGroupString,
            String everything, String everythingTitle,
            String localMediaText) {
        // Delegates to the private constructor, passing a byte argument it does not read.
        this(context, localizedGroupString, everything, everythingTitle, localMediaText, (byte)0);
    }

    private ImageBrowseGroup(Context context, String localizedGroupString,
            String everything, String everythingTitle,
            String localMediaText, byte unused) {
        super(context, localizedGroupString, everything);

        // Keys under which child nodes are found when browsing; each node gets the title given
        // here.
        putChild("all", new AllImagesNode(everythingTitle));
        putChild("localmedia", new LocalMediaNode(localMediaText));
        putChild("home", new BrowseHandler("Home Icons"));
        putChild("searchkeyword", new SearchKeywordNode("Search Keyword"));  
        putChild("browsebyfolder", new BrowseFolderNode("Browse Folder"));  
        putChild("playlist", new PlaylistProvider(context, "playlist", "", this, 3));
    }

    /* LocalMediaHandler methods */
    @Override
    protected Uri getRootUri() {
        // Root URI for the base handler is the image thumbnails table.
        return MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected Uri getContentUri() {
        // imageUri comes from the base class.
        return QUERY_URI;
    }

    @Override
    protected String getArtPath(BrowseRequest request, BrowseResult result, long id, String albumUri) {
        // A non-empty albumUri is returned as is; otherwise art is resolved from the image's data
        // path found by id.
        if (FileNames.isNonEmpty(albumUri)) {
            return albumUri;
        }
        ReflectiveLog.logWithLevel("d", LOG_TAG, "getQueryUri()=" + QUERY_URI.toString());
        return resolveAlbumArt(request, result, id, getDataPath(id), 3);
    }

    @Override
    protected String getUpnpClass() {
        // UPnP ContentDirectory class given to image items.
        return "object.item.imageItem.photo";
    }

    @Override
    protected String[] getProjection() {
        // Projection and bucket column both point at the thumbnail table's IMAGE_ID, matching the
        // root URI above.
        return new String[] {MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
    }

    @Override
    protected String getBucketColumn() {
        return MediaStore.Images.Thumbnails.IMAGE_ID;
    }

    @Override
    protected String getTitleColumn() {
        // The file path column serves as the title.
        return MediaStore.MediaColumns.DATA;
    }

    @Override
    public String getBaseUrl() {
        return "3$";
    }
}
