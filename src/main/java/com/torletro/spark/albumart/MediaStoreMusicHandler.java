/*
 * Exposes the device's audio media store as a browsable tree: the root handler registers children
 * for local media (all songs, albums, artists, one song), home icons, keyword search, folder
 * browsing and playlists. Most song listings first query the external FILES table for candidate
 * ids, using one `_data like ?` placeholder per audio extension, then re-query the Audio table for
 * full metadata of just the requested page and merge the two by id in a SparseArray. Paging uses
 * request.startIndex and request.maxCount, where 0 means "to the end", clamped to the row count,
 * and result.totalMatches reports the whole count rather than the page size. Each item gets an
 * albumArtURI taken from the album-art map, or from an AlbumArt.jpg beside the file. browseSongs
 * caches the id list between pages under a static lock, and folder browsing tracks how many
 * subfolder entries come before the songs.
 */
package com.torletro.spark.albumart;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import com.torletro.content.ExtendMediaManager;
import com.torletro.data.util.Escaper;
import com.torletro.huf4android.App;
import com.torletro.mediacloud.util.PathUtils;
import com.torletro.spark.browse.BrowseException.NoSuchObjectException;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.ContainerEntry;
import com.torletro.spark.browse.ItemEntry;
import com.torletro.spark.browse.ItemMetadata;
import com.torletro.spark.browse.ItemMetadata.ResourceEntry;
import com.torletro.spark.browse.SearchCriteria;
import com.torletro.spark.bucket.BucketCache;
import com.torletro.spark.bucket.ThumbnailMapProvider;
import com.torletro.util.FileNames;
import com.torletro.util.MediaStoreUtils;
import com.torletro.util.AlbumArtUtils;
import com.torletro.util.ReflectiveLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The superclass is written fully qualified because the nested LocalMediaHandler class declared at
 * the end of this class has the same simple name and would otherwise shadow it inside this body.
 */
public class MediaStoreMusicHandler extends com.torletro.spark.albumart.LocalMediaHandler {
    private static final String LOG_TAG = "g";
    /**
     * Audio table used by the album/artist song queries, the bucket queries and getContentUri.
     */
    private static final Uri AUDIO_URI = audioUri;
    /**
     * The Albums table is reported as the root URI.
     */
    private static final Uri ALBUM_URI = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

    /**
     * SQL LIKE patterns. Each entry is bound to exactly one `_data like ?` placeholder, so "%.mp3"
     * matches any path ending in ".mp3". The field is public, static and not final:
     * refreshExtensions replaces the array, and every instance sees the change.
     */
    public static String[] audioExtensions = new String[]{"%.aac", "%.adts", "%.aiff", "%.ape", "%.au", "%.flac", "%.m4a", "%.mid", "%.mka", "%.mp3", "%.ogg", "%.wav", "%.wma"};    //For query audio files
    /**
     * Patterns used where queryAlbumFiles and queryArtistFiles fall back to the FILES table, and
     * as the filter list handed to BucketCache.createBucketsFiltered.
     */
    public static String[] unsupportedExtensions = new String[]{"%.adts", "%.aiff", "%.ape", "%.au", "%.wma"};  //For query unsupport audio files
    /**
     * Set from BucketCache.getUnknownArtistIndex() after every bucket query and compared with the
     * artist id in queryArtistFiles to choose the FILES-table branch. It is static, so the last
     * bucket query of any instance decides, and it holds -1 until the first one runs.
     */
    private static int lastResultCount = -1;
    /**
     * Filled once in the public constructor. The query methods call AlbumArtUris.getAlbumArts
     * again on each request to get their own map.
     */
    private AlbumArtUris albumArtCache;
    /**
     * Ids of every matching audio file, in the sort order of the last FILES query made by
     * browseSongs. Later pages read from it by index. It is filled when a request starts at 0 or
     * when the list is empty, cleared when a page reaches its end, and only touched while holding
     * LOCK.
     */
    private ArrayList<String> fileIdList = new ArrayList<>();   //Use to browse all audio files
    /**
     * Static, so browseSongs is serialized across all instances, not just per handler.
     */
    private final static Object LOCK = new Object();
    /**
     * Storage root path mapped to a storage id. It is loaded on a root folder browse, or lazily
     * the first time a subfolder is browsed.
     */
    private Map<String, Integer> folderIdMap = null;
    /**
     * Number of subfolder entries placed before the songs in the folder currently being listed. It
     * is used to turn a combined start index into a song index on later pages.
     */
    private int folderCount = 0;
    private String folderCountPath = null;
    /**
     * Labels for the all/album/artist children. The nested LocalMediaHandler constructor reads
     * them, so they must be set before that object is created.
     */
    private String allLabel, albumLabel, artistLabel;

    /**
     * Projection for the artist and album bucket queries. AudioItemCursor needs ARTIST and
     * ALBUM_ID to be present in it.
     */
    private final static String[] ARTIST_ALBUM_COLUMNS = {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.ARTIST_ID,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.DATA,
    };

    /**
     * Projection for every per-song query in this class. Columns are always looked up by name
     * through getColumnIndexOrThrow here, so the order is not relied on by this class's own code.
     */
    public static final String[] SONG_COLUMNS = new String[]{
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.SIZE,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.MIME_TYPE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.TRACK,
        MediaStore.Audio.Media.IS_MUSIC
    };

    /**
     * Takes an otherwise unread byte so that its signature differs from the public constructor,
     * which chains here. It stores the labels and registers the five top-level children keyed by
     * their URL segment.
     */
    private MediaStoreMusicHandler(Context context, String backUrl, String backLabel, String lblMusic, String lblAlbum, String lblArtist, String lblPlaylist, byte ignored) {
        super(context, backUrl, backLabel);
        Log.d(LOG_TAG, "Initialize CLDLMediaStoreMusicHandler");
        // These assignments have to come before the "localmedia" child is built on the following
        // lines. That constructor creates AllSongHandler, AlbumHandler and ArtistHandler from
        // these fields, so moving them later would name those children with null.
        allLabel = lblMusic;
        albumLabel = lblAlbum;
        artistLabel = lblArtist;
        putChild("localmedia", new LocalMediaHandler("localmedia"));
        putChild("home", new BrowseHandler("Home Icons"));
        putChild("searchkeyword", new SearchKeywordHandler("Search Keyword"));
        putChild("browsebyfolder", new BrowseFolderHandler("Browse Folder"));
        // The playlist provider receives this handler as its parent, together with the playlist
        // label.
        putChild("playlist", new PlaylistProvider(context, "playlist", lblPlaylist, this, 1));
    }

    /**
     * Public entry point: chains to the private constructor, then builds and fills the album-art
     * cache from the content resolver set up by the superclass.
     */
    public MediaStoreMusicHandler(Context context, String backUrl, String backLabel, String lblMusic, String lblAlbum, String lblArtist, String lblPlaylist) {
        this(context, backUrl, backLabel, lblMusic, lblAlbum, lblArtist, lblPlaylist, (byte) 0);
        this.albumArtCache = new AlbumArtUris();
        this.albumArtCache.getAlbumArts(this.contentResolver);
    }

    @Override
    protected final Uri getContentUri() {
        return AUDIO_URI;
    }

    @Override
    protected final Uri getRootUri() {
        return ALBUM_URI;
    }

    /**
     * Runs the chosen static pattern array through FileNames.filterExtensions(2, ...) and stores
     * the result back into the same field. true updates audioExtensions and false updates
     * unsupportedExtensions. Callers invoke this right before reading the array's length, so the
     * number of placeholders matches the number of patterns bound.
     */
    public static void refreshExtensions(boolean isAddSupportAudio) {
        if (isAddSupportAudio) {
            audioExtensions = FileNames.filterExtensions(2, audioExtensions);
        } else {
            unsupportedExtensions = FileNames.filterExtensions(2, unsupportedExtensions);
        }
    }

    /**
     * Counts FILES rows whose parent equals the given media id and whose path matches an audio
     * pattern, leaving out paths under Android/data. It returns 0 for a null or empty id, when the
     * query throws IllegalStateException, or when the cursor is null or has no row. Example: with
     * 13 patterns the selection holds 13 `_data like ?` terms and then `and ((parent = ?))`, and
     * the 14 arguments are the 13 patterns followed by the id.
     */
    private static int countSongsInFolder(String candidate) {
        int count = 0;
        if (candidate != null && candidate.length() != 0) {
            refreshExtensions(true);

            String[] parents = new String[]{candidate};
            final int likeLength = audioExtensions.length;
            String selection;

            if (likeLength > 0) {
                selection = " (";
                // Appends n-1 "or" terms; the last term closes the group, so n patterns give
                // exactly n placeholders.
                for (int index = 0; index < likeLength - 1; ++index) {
                    selection = selection + "_data like ? or ";
                }

                selection = selection + "_data like ?)";
                // The Android/data exclusion is a literal rather than a bound argument, so it does
                // not shift the position of any argument.
                selection = selection + " and ( _data not like '%Android/data%' )";
            } else {
                selection = "null";
            }

            // The parent placeholder comes last in the SQL, which matches its argument being
            // copied to the last slot below.
            selection = selection + " and (" + new StringBuilder("parent = ?".length() + 30).append('(').append("parent = ?").append(")").toString() + ")";
            // Arrays.copyOf pads the pattern array with nulls up to the new length; the arraycopy
            // then writes the parent id into the padded tail.
            String[] extraSelections = Arrays.copyOf(audioExtensions, likeLength + parents.length);
            System.arraycopy(parents, 0, extraSelections, likeLength, parents.length);
            Uri uri = MediaStore.Files.getContentUri("external");
            Cursor cursor = null;

            try {
                Log.i(LOG_TAG, "SearchKeyword --- Selection script: " + selection);
                // The count is aliased to file_count and read back by that name rather than by
                // position.
                cursor = ExtendMediaManager.getInstance().query(uri, new String[]{"COUNT(_id) as " + "file_count"}, selection, extraSelections, null);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return 0;
            }

            if (cursor != null && cursor.moveToFirst()) {
                String data = cursor.getString(cursor.getColumnIndex("file_count"));
                count = FileNames.parseInt(data);
                cursor.close();
            }

            return count;
        } else {
            return count;
        }
    }

    /**
     * Forwards with null whereArgs and a null HAVING clause. The artistKey argument lands in the
     * groupBy slot, so the handlers' selection column becomes the GROUP BY column.
     */
    @Override
    protected final void queryMedia(String[] columns, String whereClause, String sortOrder,
                                    BrowseRequest request, BrowseResult result, String artistKey, ThumbnailCursorMapper itemMapper, ThumbnailMapProvider tnMapProvider) {
        queryMediaWithArgs(columns, whereClause, null, sortOrder, request, result, artistKey, null, itemMapper, tnMapProvider);
    }

    /**
     * Builds thumbnail buckets (one per album or artist group) through BucketCache and returns one
     * page of them as container entries, each with a child count. totalMatches is the size of the
     * whole bucket list, or 0 when no buckets come back or the page is null.
     */
    @Override
    protected final void queryMediaWithArgs(String[] columns, String whereClause, String[] whereArgs, String sortOrder,
                                            BrowseRequest request, BrowseResult result, String groupBy, String having, ThumbnailCursorMapper itemMapper, ThumbnailMapProvider tnMapProvider) {
        // Refreshes the unsupported patterns before they are passed as the bucket filter.
        refreshExtensions(false);
        ArrayList<ThumbnailItem> buckets = BucketCache.createBucketsFiltered(contentResolver, AUDIO_URI, request.objectId, columns, whereClause, whereArgs, sortOrder, groupBy, having,
            itemMapper, tnMapProvider, unsupportedExtensions);

        if (buckets == null) {
            result.totalMatches = 0;
        } else {
            // Stored statically for queryArtistFiles, which uses it to recognise the
            // unknown-artist bucket.
            lastResultCount = BucketCache.getUnknownArtistIndex();
            List<ThumbnailItem> page;
            // Holds the bucket list's monitor while the page is cut from it and converted.
            synchronized (buckets) {
                // ArtistHandler and AlbumHandler set enabled to true, which selects the
                // resolver-based range; otherwise the range is read through the result's ticket.
                if (request.enabled) {
                    page = BucketCache.getBucketRangeWithResolver(contentResolver, buckets, (int) request.startIndex, (int) request.maxCount);
                } else {
                    page = BucketCache.getBucketRangeWithPath(result.ticket, buckets, (int) request.startIndex, (int) request.maxCount);
                }

                if (page != null) {
                    for (int i1 = 0; i1 < page.size(); i1++) {
                        ThumbnailItem object = page.get(i1);
                        // The container id is the bucket's position turned into a string, so later
                        // requests refer to buckets by that position.
                        ContainerEntry item = new ContainerEntry(String.valueOf(object.position), "", object.label, object.name, object.extra, object.path, object.orientation);
                        result.addEntry(item);
                        item.setChildCount(object.refCount);
                    }

                    result.totalMatches = buckets.size();
                } else {
                    result.totalMatches = 0;
                }
            }
        }

    }

    /**
     * Queries the FILES table with SONG_COLUMNS, takes rows start..end-1, then reads full details
     * for those ids from the Audio table. Rows the Audio table does not return are built straight
     * from the FILES row. browseByColumn uses it for single-song lookups and for empty-value
     * selections.
     */
    @Override
    protected final void queryRows(String whereClause, String[] whereArgs, String sortOrder, BrowseRequest request, BrowseResult result) {
        // Wraps a non-empty clause in parentheses; a null or empty clause is passed through
        // unchanged.
        String selection = whereClause != null && whereClause.length() > 0 ? new StringBuilder(whereClause.length() + 30).append('(').append(whereClause).append(")").toString() : whereClause;
        Cursor cursor = null;

        try {
            Uri fileUri = MediaStore.Files.getContentUri("external");
            cursor = ExtendMediaManager.getInstance().query(fileUri, SONG_COLUMNS, selection, whereArgs, sortOrder);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // A null cursor, from a failed or thrown query, reports zero matches.
        if (cursor == null) {
            result.totalMatches = 0;
        } else if (cursor.getCount() == 0) {
            result.totalMatches = 0;
            cursor.close();
        } else {
            int idIndex = cursor.getColumnIndexOrThrow("_id");
            ColumnMap map = new ColumnMap(cursor);
            int cursorCount = cursor.getCount();
            long start = request.startIndex;
            long end;
            // maxCount 0 means "everything from start".
            if (request.maxCount == 0L) {
                end = start + (long) cursorCount;
            } else {
                end = start + request.maxCount;
            }

            // Clamps the end of the page. Example: 25 rows, start 20, maxCount 10 gives end 30,
            // clamped to 25, so 5 rows. A negative end from an overflowing maxCount is clamped the
            // same way.
            if (end > (long) cursorCount || end < 0L) {
                end = (long) cursorCount;
            }

            ReflectiveLog.logWithLevel("d", LOG_TAG, "start:" + start + ", end:" + end);
            // A start beyond the row count returns no entries and a total of 0.
            if (start >= 0L && start <= (long) cursorCount) {
                int albumIdIndex = cursor.getColumnIndexOrThrow("album_id");
                // Maps album id to an art path. An empty-string value triggers the AlbumArt.jpg
                // fallback below, and a missing key leaves the path null.
                HashMap<Long, String> data = AlbumArtUris.getAlbumArts(contentResolver);
                Cursor audioCursor = null;

                try {
                    // One placeholder per id in the page. Example: a subset of 3 gives "(_id = ?
                    // or _id = ? or _id = ?)".
                    long subsetCount = end - start;
                    ReflectiveLog.logWithLevel("d", LOG_TAG, "resultQuery, subset count " + subsetCount);
                    String idSelection = "(";

                    int argIndex;
                    for (argIndex = 0; (long) argIndex < subsetCount - 1L; ++argIndex) {
                        idSelection = idSelection + "_id = ? or ";
                    }

                    idSelection = idSelection + "_id = ?)";
                    String[] selectionArgs = new String[(int) subsetCount];
                    argIndex = 0;

                    // Ids are copied from the FILES cursor in page order, so argument k belongs to
                    // row start+k.
                    for (int i = (int) start; (long) i < end; ++argIndex) {
                        cursor.moveToPosition(i);
                        selectionArgs[argIndex] = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                        ++i;
                    }

                    // Rewinds the FILES cursor; the loop below positions it explicitly for each
                    // row.
                    cursor.moveToPosition(-1);
                    audioCursor = ExtendMediaManager.getInstance().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_COLUMNS, idSelection, selectionArgs, null);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                // Keyed by int id so each FILES row can find its Audio record regardless of the
                // order in which the Audio cursor returns rows.
                SparseArray audioRecordsArray = new SparseArray();
                if (audioCursor != null) {
                    ReflectiveLog.logWithLevel("d", LOG_TAG, "resultQuery, query info from Audio db, count " + audioCursor.getCount());
                    int audioIdIndex = audioCursor.getColumnIndexOrThrow("_id");
                    int titleIndex = audioCursor.getColumnIndexOrThrow("title");
                    int albumIndex = audioCursor.getColumnIndexOrThrow("album");
                    // Overwrites the FILES cursor's album_id index with the Audio cursor's. The
                    // later loop reads the FILES cursor with it; both cursors were queried with
                    // SONG_COLUMNS.
                    albumIdIndex = audioCursor.getColumnIndexOrThrow("album_id");
                    int dataIndex = audioCursor.getColumnIndexOrThrow("_data");
                    int sizeIndex = audioCursor.getColumnIndexOrThrow("_size");
                    int durationIndex = audioCursor.getColumnIndexOrThrow("duration");
                    int typeIndex = audioCursor.getColumnIndexOrThrow("mime_type");
                    int artistIndex = audioCursor.getColumnIndexOrThrow("artist");
                    int displayNameIndex = audioCursor.getColumnIndexOrThrow("_display_name");
                    int trackIndex = audioCursor.getColumnIndexOrThrow("track");
                    int isMusicIndex = audioCursor.getColumnIndexOrThrow("is_music");

                    for (int i = 0; i < audioCursor.getCount(); ++i) {
                        audioCursor.moveToNext();
                        String id = audioCursor.getString(audioIdIndex);
                        // Ids must parse as int; a non-numeric id throws NumberFormatException,
                        // which is not caught here.
                        int intId = Integer.valueOf(audioCursor.getString(audioIdIndex));
                        String title = audioCursor.getString(titleIndex);
                        String album = audioCursor.getString(albumIndex);
                        String albumId = audioCursor.getString(albumIdIndex);
                        String path = audioCursor.getString(dataIndex);
                        String size = audioCursor.getString(sizeIndex);
                        String duration = audioCursor.getString(durationIndex);
                        String type = audioCursor.getString(typeIndex);
                        String artist = audioCursor.getString(artistIndex);
                        String displayName = audioCursor.getString(displayNameIndex);
                        String trackNum = audioCursor.getString(trackIndex);
                        String isMusic = audioCursor.getString(isMusicIndex);
                        // Null album and artist become empty strings, and a null is_music becomes
                        // "0", before the record is built.
                        if (album == null) {
                            album = "";
                        }

                        if (artist == null) {
                            artist = "";
                        }

                        if (isMusic == null) {
                            isMusic = "0";
                        }

                        audioRecordsArray.put(intId, new MediaRecord(id, title, album, albumId, path, size, duration, type, artist, displayName, trackNum, isMusic));
                    }

                    audioCursor.close();
                }

                int idIndex2 = cursor.getColumnIndexOrThrow("_id");

                for (int i = (int) start; (long) i < end; ++i) {
                    cursor.moveToPosition(i);
                    // Uses the Audio record when one exists; otherwise the metadata comes from the
                    // FILES row itself.
                    MediaRecord record = (MediaRecord) audioRecordsArray.get(Integer.valueOf(cursor.getString(idIndex2)).intValue());
                    ItemMetadata metadata;
                    if (record != null) {
                        metadata = map.buildFromRecord(record);
                    } else {
                        metadata = map.buildItem(cursor);
                    }

                    long itemId = cursor.getLong(idIndex);
                    String artPath = "";
                    if (data != null) {
                        // A null map leaves the path as "". A found empty string means "no stored
                        // art", so an AlbumArt.jpg in the file's parent directory is tried and
                        // kept only if that file exists on disk.
                        artPath = (String) data.get(cursor.getLong(albumIdIndex));
                        if (artPath != null && artPath.equals("")) {
                            artPath = PathUtils.getParentDirectory(metadata.getFilePath()) + "AlbumArt.jpg";
                            File artFile = new File(artPath);
                            if (!artFile.exists()) {
                                artPath = "";
                            }
                        }
                    }

                    metadata.setProperty("albumArtURI", artPath);
                    // A thumbnail resource is attached only when createThumbnailMetadata returns
                    // one.
                    ResourceEntry artObject = createThumbnailMetadata(artPath);
                    if (artObject != null) {
                        metadata.addResource(artObject);
                    }

                    // The entry id is the FILES row's _id.
                    String id1 = String.valueOf(itemId);
                    ItemEntry albumArtItem = new ItemEntry(id1, null, metadata);
                    result.addEntry(albumArtItem);
                }

                // Total is the full FILES row count, not the number of entries added to this page.
                result.totalMatches = cursorCount;
                cursor.close();
            } else {
                cursor.close();
                result.totalMatches = 0;
            }
        }

    }

    protected final void browseSongs(String whereClause, String[] whereParams, String sortOrder, BrowseRequest request, BrowseResult result) {
        // Loads the audio files of the media store page by page
        synchronized (LOCK) {
            // Refreshes audioExtensions before their count sets the number of placeholders.
            refreshExtensions(true);
            int totalFilesSize = fileIdList.size();
            long start = request.startIndex;
            // This first end is based on the cached list; it is recomputed after a reload.
            long end = start + ((request.maxCount == 0) ? totalFilesSize : request.maxCount);

            if (end > (long) totalFilesSize || end < 0) {
                end = (long) totalFilesSize;
            }

            // The ids are reloaded only for a request starting at 0 or after the cache was
            // emptied. A later page with a non-zero start reuses the cached ids and ignores
            // whereClause and whereParams, so the pages of one listing have to be requested
            // starting from 0.
            if (start == 0 || fileIdList.size() == 0) {
                // Collect the ids of all candidate audio files

                Cursor fileCursor = null;
                String selection;
                final int likeLength = audioExtensions.length;

                if (likeLength > 0) {
                    selection = "(";
                    for (int i = 0; i < likeLength - 1; i++) {
                        selection += "_data like ? or ";
                    }

                    selection += "_data like ?)";
                    selection += " and ( _data not like '%Android/data%' )";
                } else {
                    selection = "null";
                }

                // Wraps a non-empty caller clause in parentheses.
                String clause = (whereClause != null && whereClause.length() > 0) ? "(" + whereClause + ")" : whereClause;

                String[] extraSelections;
                // The clause is appended only when both the clause and its parameters are
                // non-null. With (null, null), as the plain all-songs listing passes, only the
                // extension filter applies.
                if (clause != null && whereParams != null) {
                    selection += " and (" + clause + ")";

                    Log.i(LOG_TAG, "browseRoot --- Selection script: " + selection);

                    // Arguments are the patterns followed by the caller's parameters. Example: two
                    // search keywords with 13 patterns give 15 arguments.
                    extraSelections = Arrays.copyOf(audioExtensions, likeLength + whereParams.length);
                    System.arraycopy(whereParams, 0, extraSelections, likeLength, whereParams.length);
                } else {
                    extraSelections = audioExtensions;
                }

                Uri fileUri = MediaStore.Files.getContentUri("external");
                // Only the id, for the cache, and the title, for the section index, are needed
                // from this query.
                String[] fileSongColumns = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE
                };

                try {
                    fileCursor = ExtendMediaManager.getInstance().query(fileUri, fileSongColumns, selection, extraSelections, sortOrder);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, "Sql command error:" + e.toString());
                }

                if (fileCursor == null) {
                    result.totalMatches = 0;
                    return;
                } else if (fileCursor.getCount() == 0) {
                    result.totalMatches = 0;
                    fileCursor.close();
                    return;
                } else {
                    ReflectiveLog.logWithLevel("d", LOG_TAG, "resultQueryAll, file count " + fileCursor.getCount());
                    totalFilesSize = fileCursor.getCount();
                    // Recomputes the page end from the freshly loaded row count.
                    end = start + ((request.maxCount == 0) ? totalFilesSize : request.maxCount);

                    if (end > (long) totalFilesSize || end < 0) {
                        end = (long) totalFilesSize;
                    }
                    ReflectiveLog.logWithLevel("d", LOG_TAG, "start:" + start + ", end:" + end);

                    // An out-of-range start returns zero matches and leaves the old cache
                    // untouched.
                    if (start < 0 || start > (long) totalFilesSize) {
                        fileCursor.close();
                        result.totalMatches = 0;
                        return;
                    } else {
                        // Cleared right before the refill so the list only ever holds ids from one
                        // query.
                        fileIdList.clear();
                        while (fileCursor.moveToNext() == true) {
                            fileIdList.add(fileCursor.getString(fileCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                        }
                        // Create sectionIndexer item list
                        setSectionIndexer2(fileCursor);
                        fileCursor.close();
                    }
                }
            }

            // The album-art map is fetched fresh on every page.
            HashMap<Long, String> albumArtMap = AlbumArtUris.getAlbumArts(contentResolver);
            Cursor audioCursor = null;

            try {
                // One placeholder per cached id in the page, in the same form as in queryRows.
                long subsetCount = end - start;
                ReflectiveLog.logWithLevel("d", LOG_TAG, "resultQueryAll, subset count " + subsetCount);
                String selection = "(";
                int i;

                for (i = 0; i < subsetCount - 1; i++) {
                    selection += MediaStore.Audio.Media._ID + " = ? or ";
                }
                selection += MediaStore.Audio.Media._ID + " = ?)";

                String[] selectionArgs = new String[(int) subsetCount];

                int index2 = 0;
                // Page ids come from the cache by index, not from a cursor.
                for (i = (int) start; i < end; i++, index2++) {
                    selectionArgs[index2] = fileIdList.get(i);
                }

                audioCursor = ExtendMediaManager.getInstance().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    SONG_COLUMNS,
                    selection, selectionArgs, null);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            SparseArray<MediaRecord> audioRecordsArray = new SparseArray<MediaRecord>();
            if (audioCursor != null) {
                ReflectiveLog.logWithLevel("d", LOG_TAG, "resultQueryAll, query info from Audio db, count " + audioCursor.getCount());
                int audio_idIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int titleIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                int albumIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                int album_idIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                int dataIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                int sizeIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                int durationIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int mime_typeIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
                int artistIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                int display_nameIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                int trackIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
                int isMusicIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC);

                for (int i = 0; i < audioCursor.getCount(); i++) {
                    audioCursor.moveToNext();

                    String audio_id = audioCursor.getString(audio_idIndex);
                    int int_audio_id = Integer.valueOf(audioCursor.getString(audio_idIndex));
                    String title = audioCursor.getString(titleIndex);
                    String album = audioCursor.getString(albumIndex);
                    String album_id = audioCursor.getString(album_idIndex);
                    String data = audioCursor.getString(dataIndex);
                    String size = audioCursor.getString(sizeIndex);
                    String duration = audioCursor.getString(durationIndex);
                    String mime_type = audioCursor.getString(mime_typeIndex);
                    String artist = audioCursor.getString(artistIndex);
                    String display_name = audioCursor.getString(display_nameIndex);
                    String track = audioCursor.getString(trackIndex);
                    String is_music = audioCursor.getString(isMusicIndex);
                    if (album == null) {
                        album = "";
                    }

                    if (artist == null) {
                        artist = "";
                    }

                    if (is_music == null) {
                        is_music = "0";
                    }

                    MediaRecord mediaRecord = new MediaRecord(audio_id, title, album, album_id, data, size, duration, mime_type, artist, display_name, track, is_music);
                    audioRecordsArray.put(int_audio_id, mediaRecord);
                }

                audioCursor.close();
            }

            ItemMetadata metadata;
            ColumnMap map = new ColumnMap();

            for (int i = (int) start; i < end; ++i) {
                String audio_id = fileIdList.get(i);
                MediaRecord record = audioRecordsArray.get(Integer.valueOf(audio_id).intValue());
                // is_music "1" builds metadata from the Audio record. "0" removes the id from the
                // cache and steps end, the total and i back, so the next id, now at index i, is
                // read next. Example: page 0..3 holding a, b, c with b non-music: b is dropped,
                // end becomes 2, and the page yields a and c. Any other value, or no record at
                // all, takes the fallback branch.
                if (record != null && record.isMusic.equals("1")) {
                    metadata = map.buildFromRecord(record);
                } else if (record != null && record.isMusic.equals("0")) {
                    fileIdList.remove(i);
                    --totalFilesSize;
                    --end;
                    i--;
                    continue;
                } else {
                    // Fallback: reads this single id from the FILES table. When no row comes back
                    // the item is skipped, and the finally block still closes the cursor on that
                    // continue.
                    metadata = null;
                    Cursor cd = null;

                    try {
                        String[] idArgs = new String[]{audio_id};
                        cd = ExtendMediaManager.getInstance().query(MediaStore.Files.getContentUri("external"), SONG_COLUMNS, "(" + MediaStore.Audio.AudioColumns._ID + " = ?)", idArgs, null);
                        if (cd != null && cd.moveToFirst()) {
                            // Replaces the shared mapper with one bound to this cursor; later
                            // items in the same page use this replacement.
                            map = new ColumnMap(cd);
                            metadata = map.buildItem(cd);
                        } else {
                            continue;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } finally {
                        if (cd != null) {
                            cd.close();
                        }

                    }
                }

                String artPath = "";
                if (albumArtMap != null) {
                    // A null album id leaves artPath null, which skips the AlbumArt.jpg fallback.
                    String id = metadata.getAlbumId();
                    if (id == null) {
                        artPath = null;
                    } else {
                        artPath = (String) albumArtMap.get(Long.valueOf(id));
                    }

                    if (artPath != null && artPath.equals("")) {
                        artPath = PathUtils.getParentDirectory(metadata.getFilePath()) + "AlbumArt.jpg";
                        File obj = new File(artPath);
                        if (!obj.exists()) {
                            artPath = "";
                        }
                    }
                }

                metadata.setProperty("albumArtURI", artPath);
                ResourceEntry artResource = createThumbnailMetadata(artPath);
                if (artResource != null) {
                    metadata.addResource(artResource);
                }

                ItemEntry entry = new ItemEntry(audio_id, null, metadata);
                result.addEntry(entry);
            }

            // When this page reached the end of the cached list, the list is cleared, so the next
            // request reloads it whatever its start index.
            if (end == (long) fileIdList.size()) {
                ReflectiveLog.logWithLevel("d", LOG_TAG, "resultQueryAll, clear mFileIdList at browse end.");
                fileIdList.clear();
            }

            // The total is the cached size minus only the non-music rows removed while building
            // this page.
            result.totalMatches = totalFilesSize;
        }
    }

    /**
     * Lists the songs for an album: Audio-table rows with is_music=1 that match the clause. If
     * none come back, it retries in the FILES table with the unsupported patterns and `parent = ?`
     * bound to the first parameter. The chosen cursor is paged like queryRows, and FILES rows take
     * their album name from the last folder in their path.
     */
    private void queryAlbumFiles(String whereClause, String[] whereParams, String sortOrder, BrowseRequest request, BrowseResult result) {
        // Adds is_music=1 to the caller's clause, or uses it alone when there is no clause.
        String selection = whereClause != null && whereClause.length() > 0 ? new StringBuilder(whereClause.length() + 30).append('(').append(whereClause).append(") AND ").append("is_music=1").toString() : "is_music=1";
        Cursor cursor = null;
        try {
            cursor = ExtendMediaManager.getInstance().query(AUDIO_URI, SONG_COLUMNS, selection, whereParams, sortOrder);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Sql command error:" + e.toString());
        }
        if (cursor == null) {
            result.totalMatches = 0;
        } else {
            // The log line reads whereParams[0], so callers must pass a non-null array with at
            // least one element.
            ReflectiveLog.logWithLevel("d", LOG_TAG, "resultQueryAlbumFiles, query files from Audio db, count " + cursor.getCount() + " " + whereParams[0]);
            // The FILES fallback is chosen only when the Audio query returned no rows at all.
            boolean doFilesTable = cursor.getCount() == 0;
            if (doFilesTable) {
                //No audio files, try to search in FILES table.
                final int likeLength = unsupportedExtensions.length;
                String filesSelection;
                if (likeLength > 0) {
                    filesSelection = "(";
                    for (int i = 0; i < likeLength - 1; i++) {
                        filesSelection += "_data like ? or ";
                    }
                    filesSelection += "_data like ?)";
                    filesSelection += " and ( _data not like '%Android/data%' )";
                } else {
                    filesSelection = "null";
                }

                String[] extraSelections;
                // selection always holds at least "is_music=1" here, so the parent clause is
                // always appended.
                if (selection != null) {
                    filesSelection += " and (parent = ?)";

                    Log.i(LOG_TAG, "browseRoot --- Selection script: " + filesSelection);

                    extraSelections = Arrays.copyOf(unsupportedExtensions, likeLength + 1);
                    // Only the first parameter is copied into the last slot, where it binds
                    // `parent = ?`.
                    System.arraycopy(whereParams, 0, extraSelections, likeLength, 1);
                } else {
                    extraSelections = unsupportedExtensions;
                }

                Uri fileUri = MediaStore.Files.getContentUri("external");
                try {
                    cursor = ExtendMediaManager.getInstance().query(fileUri, SONG_COLUMNS, filesSelection, extraSelections, sortOrder);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if (cursor == null) {
                    result.totalMatches = 0;
                    return;
                } else if (cursor.getCount() == 0) {
                    result.totalMatches = 0;
                    cursor.close();
                    return;
                }
            }
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            ColumnMap mapper = new ColumnMap(cursor);
            int totalMatches = cursor.getCount();
            long start = request.startIndex;
            long end = start + (request.maxCount == 0 ? totalMatches : request.maxCount);
            if (end > totalMatches || end < 0) {
                end = totalMatches;
            }
            ReflectiveLog.logWithLevel("d", LOG_TAG, "start:" + start + ", end:" + end);
            if (start < 0 || start > totalMatches) {
                cursor.close();
                result.totalMatches = 0;
            } else {
                int album_idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                ItemMetadata metadata = null;
                HashMap<Long, String> albumArtMap = AlbumArtUris.getAlbumArts(contentResolver);
                for (int i = (int) (start); i < end; i++) {
                    cursor.moveToPosition(i);
                    metadata = mapper.buildItem(cursor);
                    if (doFilesTable) {
                        //FILES table does not return the ALBUM column.
                        String str = cursor.getString(dataIndex);
                        // A null or empty path gives an empty album; otherwise the album is the
                        // name of the file's containing folder.
                        if (str == null || str.equals("")) {
                            str = "";
                        } else {
                            str = PathUtils.getLastFolderName(str);
                        }
                        metadata.setProperty("album", str);
                    }
                    long id = cursor.getLong(idIndex);
                    // With no map the path is "" and no fallback is tried; a missing key gives
                    // null, which also skips the fallback.
                    String path = albumArtMap != null ? albumArtMap.get(cursor.getLong(album_idIndex)) : "";
                    if (path != null && path.equals("")) {
                        path = PathUtils.getParentDirectory(metadata.getFilePath()) + "AlbumArt.jpg";
                        File thumbnail = new File(path);
                        if (!thumbnail.exists()) path = "";
                    }
                    metadata.setProperty("albumArtURI", path);
                    ResourceEntry resource = createThumbnailMetadata(path);
                    if (resource != null) {

                        metadata.addResource(resource);
                    }
                    String objectId = String.valueOf(id);
                    ItemEntry entry = new ItemEntry(objectId, null, metadata);
                    result.addEntry(entry);
                }
                // Total is the full row count of the chosen cursor.
                result.totalMatches = totalMatches;

                cursor.close();
            }
        }
    }

    /**
     * Lists the songs for an artist. When the id equals the unknown-artist bucket index it queries
     * the FILES table for unsupported-format files plus rows matching the clause with is_music=1,
     * then fills details from the Audio table. Otherwise it queries the Audio table with
     * is_music=1 added. Both paths share the paging and album-art code below.
     */
    private void queryArtistFiles(String whereClause, String[] whereParams, String sortOrder, BrowseRequest request, BrowseResult result) {
        String selection = whereClause;
        // A non-numeric first parameter, such as an artist name from search criteria, parses to
        // null and therefore always takes the Audio-table branch.
        Integer artistId = parseIntOrNull(whereParams[0]);
        boolean fromFilesTable = true;
        Cursor cursor = null;
        // lastResultCount is -1 until a bucket query has run, so before that only an artist id of
        // -1 takes this branch.
        if (artistId != null && artistId.intValue() == lastResultCount) {
            // Unknown artist: also look up the unsupported audio files in the FILES table
            if (whereClause != null && whereClause.length() > 0) {
                selection = new StringBuilder(whereClause.length() + 30).append('(').append(whereClause).append(")").toString();
            }
            final int likeLength = unsupportedExtensions.length;
            String filesSelection;
            if (likeLength > 0) {
                // In SQL, AND binds tighter than OR, so the Android/data exclusion applies only to
                // the media_type = 0 pattern group, not to the OR-ed artist clause added below.
                filesSelection = "(media_type = 0 and (";
                for (int i = 0; i < likeLength - 1; i++) {
                    filesSelection += "_data like ? or ";
                }
                filesSelection += "_data like ?))";
                filesSelection += " and ( _data not like '%Android/data%' )";
            } else {
                filesSelection = "null";
            }

            String[] extraSelections;
            if (selection != null) {
                filesSelection += " or ((" + selection + ") AND is_music=1)";

                Log.i(LOG_TAG, "browseRoot --- Selection script: " + filesSelection);

                // Arguments are the unsupported patterns followed by whereParams[0] for the artist
                // clause's placeholder.
                extraSelections = Arrays.copyOf(unsupportedExtensions, likeLength + 1);
                System.arraycopy(whereParams, 0, extraSelections, likeLength, 1);
            } else {
                extraSelections = unsupportedExtensions;
            }

            Uri fileUri = MediaStore.Files.getContentUri("external");
            try {
                // This branch always sorts by album_id, track and title, ignoring sortOrder.
                cursor = ExtendMediaManager.getInstance().query(fileUri, SONG_COLUMNS, filesSelection, extraSelections, "album_id,track,title");
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (SQLiteException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Sql command error: " + e.toString());
            }
            if (cursor == null) {
                result.totalMatches = 0;
                return;
            } else if (cursor.getCount() == 0) {
                result.totalMatches = 0;
                cursor.close();
                return;
            }
        } else {
            String musicSelection = whereClause != null && whereClause.length() > 0 ? new StringBuilder(whereClause.length() + 30).append('(').append(whereClause).append(") AND ").append("is_music=1").toString() : "is_music=1";
            try {
                cursor = ExtendMediaManager.getInstance().query(AUDIO_URI, SONG_COLUMNS, musicSelection, whereParams, sortOrder);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // Unlike the FILES branch, an empty Audio cursor is not returned early; it goes
            // through paging and reports a total of 0.
            if (cursor == null) {
                result.totalMatches = 0;
                return;
            }
            fromFilesTable = false;
        }

        int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        ColumnMap mapper = new ColumnMap(cursor);
        int totalMatches = cursor.getCount();
        long start = request.startIndex;
        long end = start + (request.maxCount == 0 ? totalMatches : request.maxCount);
        if (end > totalMatches || end < 0) {
            end = totalMatches;
        }
        ReflectiveLog.logWithLevel("d", LOG_TAG, "start:" + start + ", end:" + end);
        if (start < 0 || start > totalMatches) {
            cursor.close();
            result.totalMatches = 0;
        } else {
            int album_idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            ItemMetadata metadata = null;
            HashMap<Long, String> albumArtMap = AlbumArtUris.getAlbumArts(contentResolver);
            SparseArray<MediaRecord> audioRecordsArray = new SparseArray<MediaRecord>();
            if (fromFilesTable) {
                //Query extra information for the FILES table.
                Cursor audioCursor = null;
                try {
                    // Same per-page id lookup as queryRows: one placeholder for each row in the
                    // page.
                    long subsetCount = end - start;
                    ReflectiveLog.logWithLevel("d", LOG_TAG, "resultQueryArtistFiles, unknown artist, subset count " + subsetCount);
                    selection = "(";
                    for (int i = 0; i < subsetCount - 1; i++) {
                        selection += MediaStore.Audio.Media._ID + " = ? or ";
                    }
                    selection += MediaStore.Audio.Media._ID + " = ?)";
                    String[] selectionArgs = new String[(int) subsetCount];
                    int index2 = 0;
                    for (int i = (int) start; i < end; i++, index2++) {
                        cursor.moveToPosition(i);
                        selectionArgs[index2] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    }
                    cursor.moveToPosition(-1);
                    audioCursor = ExtendMediaManager.getInstance().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        SONG_COLUMNS,
                        selection, selectionArgs, null);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if (audioCursor != null) {
                    ReflectiveLog.logWithLevel("d", LOG_TAG, "resultQueryArtistFiles, unknown artist, query info from Audio db, count " + audioCursor.getCount());
                    int audio_idIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                    int titleIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                    int albumIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                    // Overwrites the main cursor's album_id index with the Audio cursor's; the
                    // later loop uses it on the main cursor, and both were queried with
                    // SONG_COLUMNS.
                    album_idIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                    int dataIndex2 = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    int sizeIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                    int durationIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                    int mime_typeIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
                    int artistIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                    int display_nameIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                    int trackIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
                    int isMusicIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC);
                    for (int i = 0; i < audioCursor.getCount(); i++) {
                        audioCursor.moveToNext();
                        String audio_id = audioCursor.getString(audio_idIndex);
                        int int_audio_id = Integer.valueOf(audioCursor.getString(audio_idIndex));
                        String title = audioCursor.getString(titleIndex);
                        String album = audioCursor.getString(albumIndex);
                        String album_id = audioCursor.getString(album_idIndex);
                        String data = audioCursor.getString(dataIndex2);
                        String size = audioCursor.getString(sizeIndex);
                        String duration = audioCursor.getString(durationIndex);
                        String mime_type = audioCursor.getString(mime_typeIndex);
                        String artist = audioCursor.getString(artistIndex);
                        String display_name = audioCursor.getString(display_nameIndex);
                        String track = audioCursor.getString(trackIndex);
                        String is_music = audioCursor.getString(isMusicIndex);
                        if (album == null) {
                            album = "";
                        }
                        if (artist == null) {
                            artist = "";
                        }
                        if (is_music == null) {
                            is_music = "0";
                        }
                        MediaRecord mediaRecord = new MediaRecord(audio_id, title, album, album_id, data, size, duration, mime_type, artist, display_name, track, is_music);
                        audioRecordsArray.put(int_audio_id, mediaRecord);
                    }
                    audioCursor.close();
                }
            }

            int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            for (int i = (int) (start); i < end; i++) {
                cursor.moveToPosition(i);
                if (fromFilesTable) {
                    //FILES table does not return all columns.
                    MediaRecord mediaRecord = audioRecordsArray.get(Integer.valueOf(cursor.getString(idIndex)).intValue());
                    if (mediaRecord != null) {
                        metadata = mapper.buildFromRecord(mediaRecord);
                    } else {
                        metadata = mapper.buildItem(cursor);
                        // Rows without an Audio record take their album name from the containing
                        // folder, as in queryAlbumFiles.
                        String albumName = cursor.getString(dataIndex);
                        if (albumName == null || albumName.equals("")) {
                            albumName = "";
                        } else {
                            albumName = PathUtils.getLastFolderName(albumName);
                        }
                        metadata.setProperty("album", albumName);
                    }
                } else {
                    metadata = mapper.buildItem(cursor);
                }
                long id = cursor.getLong(idIndex);
                String path = "";
                if (albumArtMap != null) {
                    // A null map leaves the path as "", a missing key gives null, and an empty
                    // value triggers the AlbumArt.jpg check.
                    path = (String) albumArtMap.get(Long.valueOf(cursor.getLong(album_idIndex)));
                    if (path != null && path.equals("")) {
                        path = PathUtils.getParentDirectory(metadata.getFilePath()) + "AlbumArt.jpg";
                        File thumbnail = new File(path);
                        if (!thumbnail.exists()) path = "";
                    }
                }
                metadata.setProperty("albumArtURI", path);
                ResourceEntry resource = createThumbnailMetadata(path);
                if (resource != null) {

                    metadata.addResource(resource);
                }
                String objectId = String.valueOf(id);
                ItemEntry entry = new ItemEntry(objectId, null, metadata);
                result.addEntry(entry);
            }
            result.totalMatches = totalMatches;
            cursor.close();
        }
    }

    /**
     * URLs are returned unchanged. Any other path is replaced by the album-art URI looked up for
     * the id, or "" when none is found.
     */
    @Override
    protected final String getArtPath(BrowseRequest request, BrowseResult result, long id, String path) {
        if (FileNames.isUrl(path)) {
            return path;
        }
        Uri uri = AlbumArtUtils.getAlbumArtUri(contentResolver, -1L, id);
        return uri != null ? uri.toString() : "";
    }

    @Override
    protected final String[] getProjection() {
        // Album id and album-art columns, the pair the album thumbnail lookups need.
        return new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM_ART};
    }

    /**
     * Returns the subset of the given ids that still exist in the FILES table, or null when the
     * query returns no cursor. The ids are inlined as numbers rather than bound. Example: [4, 9]
     * gives "_id IN (4,9)".
     */
    @Override
    protected final List<Integer> findIds(List<Integer> ids) {
        String[] projection = {MediaStore.Audio.Media._ID};
        StringBuilder builder = new StringBuilder();
        builder.append("_id IN (");
        Iterator<Integer> iterator = ids.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append(",");
            }
        }
        builder.append(")");
        Uri fileUri = MediaStore.Files.getContentUri("external");
        Cursor cursor = ExtendMediaManager.getInstance().query(fileUri, projection, builder.toString(), null, null);
        if (cursor == null) {
            return null;
        }
        int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        // For an empty cursor moveToFirst fails and isAfterLast is true at once, so an empty list
        // is returned.
        cursor.moveToFirst();
        List<Integer> existingIds = new LinkedList<>();
        while (!cursor.isAfterLast()) {
            existingIds.add(Integer.valueOf(cursor.getInt(idIndex)));
            cursor.moveToNext();
        }
        cursor.close();
        return existingIds;
    }

    /**
     * Builds a first-letter index from a title-sorted cursor and hands it to the current content
     * browser controller. Example: titles "apple", "Avocado", "beet" give A->0 and B->2, positions
     * 0->A, 1->A and 2->B, and sections [A, B]. Positions are cursor positions, which equal the
     * fileIdList indices because browseSongs fills the list from the same cursor in the same
     * order.
     */
    private void setSectionIndexer2(Cursor cursor) {
        ReflectiveLog.logWithLevel("d", LOG_TAG, "setSectionIndexer, generate all index");
        if (cursor != null) {
            ReflectiveLog.logWithLevel("d", LOG_TAG, "setSectionIndexer, count:" + cursor.getCount());
            HashMap<String, Integer> sectionPositions = new LinkedHashMap<>();
            HashMap<Integer, String> positionSections = new LinkedHashMap<>();
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            // Without a title column nothing is built, and the "end" log line below is skipped as
            // well.
            if (titleIndex == -1) {
                return;
            }
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String title = cursor.getString(titleIndex);
                // Rows with a null or empty title get no section and no entry in positionSections.
                if (title != null && title.length() != 0) {
                    String section = title.substring(0, 1).toUpperCase();
                    // Only the first position of each letter is kept; since rows arrive sorted by
                    // title, that is where the letter's block starts.
                    if (!sectionPositions.containsKey(section)) {
                        sectionPositions.put(section, i);
                    }
                    positionSections.put(i, section);
                }
            }
            Set<String> keys = sectionPositions.keySet();
            ArrayList<String> sections = new ArrayList<>(keys);
            // Sorted in natural String order.
            Collections.sort(sections);
            // A null layout manager or controller along this chain is logged instead of failing
            // the browse.
            try {
                if (hufHost.getLayoutManager().getCurrentContentBrowserController() != null) {
                    hufHost.getLayoutManager().getCurrentContentBrowserController().setSectionIndexer(sectionPositions, positionSections, sections);
                }
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, "CLDLMediaStoreMusicHandler setSectionIndexer - Null Pointer Exception");
            }
        }
        ReflectiveLog.logWithLevel("d", LOG_TAG, "setSectionIndexer, generate all index end");
    }

    /**
     * Any parse failure, including null input, yields null instead of throwing.
     */
    private static Integer parseIntOrNull(String value) {
        Integer integer = null;
        try {
            integer = Integer.parseInt(value);
        } catch (Exception e) {
        }
        return integer;
    }

    // Browses the songs matching the search criteria or the given column value
    private void browseByColumn(String selectionColumn, BrowseRequest request, BrowseResult result) {
        // With criteria, an Album search looks up songs by album name; every other search type
        // goes to queryArtistFiles by artist name.
        if (request.hasCriteria()) {
            if (SearchCriteria.SearchType.Album == request.criteria.searchType) {
                queryAlbumFiles(MediaStore.Audio.Media.ALBUM + " = ?", new String[]{request.criteria.searchValue},
                    MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.TRACK + "," + MediaStore.Audio.Media.TITLE,
                    request, result);
            } else {
                queryArtistFiles(MediaStore.Audio.Media.ARTIST + " = ?", new String[]{request.criteria.searchValue},
                    MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.TRACK + "," + MediaStore.Audio.Media.TITLE,
                    request, result);
            }
        } else if (request.path != null && request.path.length() > 0) {
            // The request path is the value of the chosen column, e.g. an album id when the column
            // is album_id.
            String selection = selectionColumn + " = ?";
            String[] whereParams = new String[]{request.path};
            // album_id and artist_id have dedicated queries; any other column, such as _id from
            // OneSongHandler, goes through queryRows.
            if (selectionColumn.equals("album_id"))
                queryAlbumFiles(selection, whereParams,
                    MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.TRACK + "," + MediaStore.Audio.Media.TITLE,
                    request, result);
            else if (selectionColumn.equals("artist_id"))
                queryArtistFiles(selection, whereParams,
                    MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.TRACK + "," + MediaStore.Audio.Media.TITLE,
                    request, result);
            else
                queryRows(selection, whereParams,
                    MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.TRACK + "," + MediaStore.Audio.Media.TITLE,
                    request, result);
        } else {
            // With no path, this matches rows whose column is missing. Example for artist_id:
            // "artist_id IS NULL OR artist_id = '' OR artist_id = 0".
            String selection = (new StringBuilder(256)).append(selectionColumn).append(" IS NULL OR ").append(selectionColumn).append(" = '' OR ").append(selectionColumn).append(" = 0").toString();
            queryRows(selection, (String[]) null,
                MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.TRACK + "," + MediaStore.Audio.Media.TITLE,
                request, result);
        }

        // Every branch's entry ids are prefixed with the request path.
        result.prefixIds(request.path);
    }

    @Override
    protected final String getBucketColumn() {
        return MediaStore.Audio.Media._ID;
    }

    @Override
    protected final String getTitleColumn() {
        // Reports the album-art column as the title column.
        return MediaStore.Audio.AlbumColumns.ALBUM_ART;
    }

    @Override
    public final String getBaseUrl() {
        return "1$";
    }

    @Override
    protected final String getUpnpClass() {
        // Standard UPnP item class for music tracks.
        return "object.item.audioItem.musicTrack";
    }

    /**
     * Maps one row of an artist or album bucket query to a ThumbnailItem, taking its label from
     * the value column, its id from album_id and its extra text from the artist. The two extra
     * column indexes stay at -1 until the first row binds them.
     */
    protected final class AudioItemCursor extends ThumbnailCursorMapper {
        protected int artistColumn = -1;
        protected int albumIdColumn = -1;

        public AudioItemCursor(String keyColumn, String valueColumn) {
            super(keyColumn, valueColumn, 1);
        }

        @Override
        public final void bindColumnIndexes(Cursor cursor) {
            super.bindColumnIndexes(cursor);
            this.artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            this.albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
        }

        @Override
        public final ThumbnailItem toItem(Cursor cursor, int cursorIndex) {
            // Binds on the first row, or whenever any of the four indexes is still unset.
            if (this.keyColumnIndex == -1 || this.valueColumnIndex == -1 || this.artistColumn == -1 || this.albumIdColumn == -1) {
                this.bindColumnIndexes(cursor);
            }

            ThumbnailItem obj = new ThumbnailItem(cursorIndex, cursor.getString(this.valueColumnIndex), this.mediaType, cursor.getString(this.dataColumnIndex));
            // The item id is the album id even for artist buckets, so the thumbnail lookup goes
            // through the Albums table.
            obj.id = cursor.getLong(this.albumIdColumn);
            obj.extra = cursor.getString(this.artistColumn);
            return obj;
        }
    }

    /**
     * Browses storage roots and folders. An empty path lists one container per storage root. A
     * numeric path lists the songs directly in that folder, with its visible subfolders placed
     * before them on the first page.
     */
    protected final class BrowseFolderHandler extends LocalHandler {
        public BrowseFolderHandler(String trKey) {
            super(trKey);
        }

        @Override
        public final void browse2(BrowseRequest request, BrowseResult result) {

            // Without an application context nothing is added and totalMatches is left unset.
            if (App.getAppContext() == null) {
                return;
            }

            if (request.path == null || request.path.length() == 0) { //browse folder root
                folderIdMap = FileNames.getStorageIdMap(App.getAppContext());

                // Each root becomes a container whose id is its storage id. Its folder count is
                // the number of files on disk, and its child count is the number of audio files
                // whose parent is the root's media id.
                for (Map.Entry entry : folderIdMap.entrySet()) {
                    String folderName = FileNames.getRootFolderName(App.getAppContext(), ((Integer) entry.getValue()).intValue());

                    String folderId = String.valueOf(MediaStoreUtils.getMediaId2(contentResolver, (String) entry.getKey()));

                    ContainerEntry folderEntry = new ContainerEntry(((Integer) (entry.getValue())).toString(), "", folderName, null, null, (String) entry.getKey(), 0);

                    int fileNum = FileNames.countFiles((String) entry.getKey());
                    folderEntry.setFolderCount(fileNum);

                    // request.path is overwritten with each root's media id, because
                    // countSongsInFolder takes it as the parent; after the loop it holds the last
                    // root's id.
                    request.path = folderId;
                    fileNum = countSongsInFolder(request.path);
                    folderEntry.setChildCount(fileNum);
                    result.addEntry(folderEntry);
                }
                result.totalMatches = folderIdMap.size();

            } else {//browse folder here

                String path = null;
                if (folderIdMap == null) {
                    folderIdMap = FileNames.getStorageIdMap(App.getAppContext());
                }
                // A path equal to a storage id is turned into that root's directory and its
                // media-store id; any other number is treated as a media id and resolved to its
                // data path. A non-numeric path throws NumberFormatException.
                if (folderIdMap.containsValue(Integer.parseInt(request.path))) {
                    for (Map.Entry entry : folderIdMap.entrySet()) {
                        if (Integer.parseInt(request.path) == (Integer) entry.getValue()) {
                            path = (String) entry.getKey();
                            request.path = String.valueOf(MediaStoreUtils.getMediaId2(contentResolver, path));
                        }
                    }
                } else {
                    path = MediaStoreUtils.getDataPathById(contentResolver, Integer.parseInt(request.path));
                }
                if (path == null) {
                    return;
                }

                String[] whereParams2 = new String[]{
                    request.path
                };

                // On later pages the number of subfolders shown first is needed again. It is
                // recounted only when the folder differs from the last one counted.
                if (request.startIndex > 0 && !path.equals(folderCountPath)) {
                    folderCount = VideoBrowser.countSubfolders(path);
                    folderCountPath = path;
                }
                // Turns the combined index into a song index. Example: 4 subfolders and startIndex
                // 30 give 26. A start equal to the folder count is left unchanged.
                if (request.startIndex > folderCount) {
                    request.startIndex = (request.startIndex - folderCount);
                }

                browseSongs("parent = ?", whereParams2, MediaStore.Audio.Media.TITLE + " ASC," + MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.ALBUM_ID + "," + MediaStore.Audio.Media.TRACK,
                    request, result);

                // On the first page, subfolders are added after the songs but placed at the front.
                // They are sorted in descending, case-insensitive order and each is inserted
                // first, so "b", "A", "c" become c, b, A and end up as A, b, c at the top.
                if (request.startIndex == 0) {
                    folderCount = 0;
                    folderCountPath = path;
                    FilenameFilter folderFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(File folder, String name) {
                            File file = new File(folder, name);
                            return (file.isDirectory() && !file.isHidden());
                        }
                    };

                    File filePath = new File(path);
                    String[] folderList = filePath.list(folderFilter);
                    // File.list returns null when the path is not a directory or cannot be read;
                    // the song total is then returned without any folders.
                    if (folderList == null) {
                        return;
                    }
                    Arrays.sort(folderList, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            String p1 = (String) o1;
                            String p2 = (String) o2;
                            int c = p2.compareToIgnoreCase(p1);
                            return c;
                        }
                    });

                    for (int j = 0; j < folderList.length; j++) {
                        File temp = new File(filePath, folderList[j]);
                        if (temp.isDirectory()) {

                            String folderId = String.valueOf(MediaStoreUtils.getMediaId2(contentResolver, temp.getAbsolutePath()));

                            ContainerEntry folderEntry = new ContainerEntry(folderId, "", temp.getName(), null, null, temp.getAbsolutePath(), 0);

                            int fileNum = FileNames.countFiles(temp.getAbsolutePath());
                            folderEntry.setFolderCount(fileNum);

                            // Again overwritten so countSongsInFolder counts the songs of this
                            // subfolder.
                            request.path = String.valueOf(folderId);
                            fileNum = countSongsInFolder(request.path);
                            folderEntry.setChildCount(fileNum);

                            result.addEntryFirst(folderEntry);
                            folderCount++;
                        }
                    }
                }

                // Adds the subfolders to the song total. On later pages the cached count is added,
                // so the total matches the first page.
                result.totalMatches += folderCount;
            }
        }
    }

    protected final class ArtistHandler extends LocalHandler {
        protected String artistKey = MediaStore.Audio.Media.ARTIST;

        public ArtistHandler(String trKey) {
            super(trKey);
        }

        @Override
        public final void browse2(BrowseRequest request, BrowseResult result) {
            String selectionColumn = "artist_id";
            if (request.path != null && request.path.length() != 0) {
                browseByColumn(selectionColumn, request, result);
                return;
            }
            ThumbnailMapProvider tnMapProvider = new ThumbnailMapProvider();
            // Thumbnails for buckets come from the Albums table's _id and album_art columns,
            // matched through AudioItemCursor's album id.
            tnMapProvider.setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI).setMediaIdColumn(MediaStore.Audio.Albums._ID).setThumbnailDataColumn(MediaStore.Audio.AlbumColumns.ALBUM_ART);
            AudioItemCursor itemMapper = new AudioItemCursor(selectionColumn, MediaStore.Audio.Media.ARTIST);
            // Selects the resolver-based page range in queryMediaWithArgs.
            request.enabled = true;
            // artist_id reaches queryMedia as artistKey and becomes the GROUP BY column, giving
            // one bucket per artist id, sorted by artist name.
            queryMedia(ARTIST_ALBUM_COLUMNS, "is_music=1",
                MediaStore.Audio.Media.ARTIST + "," + selectionColumn,
                request, result, selectionColumn, itemMapper, tnMapProvider);
        }
    }

    protected final class AlbumHandler extends LocalHandler {
        protected String albumKey = MediaStore.Audio.Media.ALBUM;

        public AlbumHandler(String trKey) {
            super(trKey);
        }

        @Override
        public final void browse2(BrowseRequest request, BrowseResult result) {
            String selectionColumn = "album_id";
            if (request.path != null && request.path.length() != 0) {
                browseByColumn(selectionColumn, request, result);
                return;
            }
            ThumbnailMapProvider tnMapProvider = new ThumbnailMapProvider();
            tnMapProvider.setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI).setMediaIdColumn(MediaStore.Audio.Albums._ID).setThumbnailDataColumn(MediaStore.Audio.AlbumColumns.ALBUM_ART);
            AudioItemCursor itemMapper = new AudioItemCursor(selectionColumn, MediaStore.Audio.Media.ALBUM);
            request.enabled = true;
            queryMedia(ARTIST_ALBUM_COLUMNS, "is_music=1",
                MediaStore.Audio.Media.ALBUM + "," + selectionColumn,
                request, result, selectionColumn, itemMapper, tnMapProvider);
        }
    }

    protected final class OneSongHandler extends LocalHandler {
        protected String oneKey = "one";

        public OneSongHandler(String trKey) {
            super(trKey);
        }

        @Override
        public final void browse2(BrowseRequest request, BrowseResult result) {
            if (request.path != null && request.path.length() != 0) {
                browseByColumn("_id", request, result);
                return;
            }
            Log.e(LOG_TAG, "OneMusicSubHandler should not called without arg.id");
        }
    }

    /**
     * Lists every file matching an audio pattern, ignoring the request's paging and criteria. It
     * reads ids and titles from the FILES table sorted by title, then fetches title, album, artist
     * and is_music from the Audio table in batches of 300 ids. Entries have an empty id; non-music
     * rows are skipped and subtracted from the total.
     */
    protected final class SearchKeywordHandler extends LocalHandler {
        public SearchKeywordHandler(String trKey) {
            super(trKey);
        }

        @Override
        public final void browse2(BrowseRequest request, BrowseResult result) {
            Log.i(LOG_TAG, "SearchKeywordHandler browse start");
            refreshExtensions(true);

            //Store all FILES table's Music data id and title.
            Cursor cursor = null;
            String selection;

            final int likeLength = audioExtensions.length;
            if (likeLength > 0) {
                selection = " (";
                for (int i = 0; i < likeLength - 1; i++) {
                    selection += "_data like ? or ";
                }
                selection += "_data like ?)";
                selection += " and ( _data not like '%Android/data%' )";
            } else {
                selection = "null";
            }

            Uri fileUri = MediaStore.Files.getContentUri("external");
            String[] fileSongColumns = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE
            };

            int fileTitleIndex;
            int fileIdIndex;
            int audioCount = 0;

            try {
                Log.i(LOG_TAG, "SearchKeyword --- Selection script: " + selection);
                cursor = ExtendMediaManager.getInstance().query(fileUri, fileSongColumns, selection, audioExtensions, MediaStore.Audio.Media.TITLE + " ASC," + MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.ALBUM_ID + "," + MediaStore.Audio.Media.TRACK);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            if (cursor == null) {
                result.totalMatches = 0;
                return;
            } else if (cursor.getCount() == 0) {
                result.totalMatches = 0;
                cursor.close();
                return;
            }

            audioCount = cursor.getCount();
            Log.i(LOG_TAG, "SearchKeyword --- item amount: " + audioCount);
            String[] columns = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.IS_MUSIC
            };

            fileIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            fileTitleIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);

            SearchSongInfo mediaRecord;

            // Batch size for the id lists. Example: 650 ids are fetched as 0-300, 300-600 and
            // 600-650.
            int indexGap = 300;

            ItemEntry entry = null;
            int nonMusicItemNum = 0;
            Cursor audioCursor = null;

            try {
                for (int loadIndex = 0; loadIndex < audioCount; loadIndex = loadIndex + indexGap) {
                    int endIndex = loadIndex + indexGap > audioCount ? audioCount : loadIndex + indexGap;

                    String audio_id_col = MediaStore.Audio.Media._ID;
                    String audioSelection = "";

                    // Builds "_id in (  ?  ,  ?  ... )" with one placeholder per id in the batch.
                    audioSelection = audioSelection + audio_id_col + " in ( ";
                    for (int i = loadIndex; i < endIndex; i++) {
                        audioSelection = audioSelection + " ? ";
                        if (i != endIndex - 1) {
                            audioSelection = audioSelection + " , ";
                        }
                    }

                    audioSelection = audioSelection + " )";
                    String[] audioSelectionArgs = new String[endIndex - loadIndex];

                    for (int j = loadIndex; j < endIndex; j++) {
                        cursor.moveToPosition(j);
                        audioSelectionArgs[j - loadIndex] = cursor.getString(fileIdIndex);
                    }

                    // Closes the previous batch's cursor before replacing it; the last one is
                    // closed in finally.
                    if (audioCursor != null) {
                        audioCursor.close();
                    }
                    audioCursor = ExtendMediaManager.getInstance().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        columns,
                        audioSelection, audioSelectionArgs, null);

                    // An empty batch adds no entries, yet its rows still count toward
                    // totalMatches.
                    if (audioCursor == null || audioCursor.getCount() == 0) {
                        continue;
                    }

                    SparseArray<SearchSongInfo> search_audioArray = new SparseArray<SearchSongInfo>();
                    int searchIdIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                    int searchTitleIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                    int albumIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                    int artistIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                    int isMusicIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC);

                    for (int i = 0; i < audioCursor.getCount(); i++) {
                        audioCursor.moveToPosition(i);

                        String search_audio_id = audioCursor.getString(searchIdIndex);
                        String title = audioCursor.getString(searchTitleIndex);
                        String album = audioCursor.getString(albumIndex);
                        String artist = audioCursor.getString(artistIndex);
                        String is_music = audioCursor.getString(isMusicIndex);

                        if (album == null) {
                            album = "";
                        }

                        if (artist == null) {
                            artist = "";
                        }

                        mediaRecord = new SearchSongInfo(search_audio_id, title, album, artist, is_music);
                        search_audioArray.put(Integer.valueOf(audioCursor.getString(searchIdIndex)), mediaRecord);
                    }

                    ItemMetadata metadata;
                    ColumnMap map = new ColumnMap();
                    for (int j = loadIndex; j < endIndex; j++) {
                        // Looked up in FILES order, so entries follow the title sort of the FILES
                        // query.
                        mediaRecord = search_audioArray.get(Integer.valueOf(audioSelectionArgs[j - loadIndex]));
                        if (mediaRecord != null && mediaRecord.isMusic.equals("1")) {
                            metadata = map.buildMetadata(mediaRecord.title, mediaRecord.album, mediaRecord.artist);
                        } else if (mediaRecord != null && mediaRecord.isMusic.equals("0")) {
                            ++nonMusicItemNum;
                            continue;
                        } else {
                            // Without an Audio record, the FILES title is used with an empty album
                            // and artist.
                            cursor.moveToPosition(j);
                            metadata = map.buildMetadata(cursor.getString(fileTitleIndex), "", "");
                        }

                        entry = new ItemEntry("", null, metadata);
                        result.addEntry(entry);
                    }
                }

                // Logs the size of the last batch only.
                Log.d(LOG_TAG, "SearchKeyword --- audioItemNum:" + audioCursor.getCount());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                if (audioCursor != null) {
                    audioCursor.close();
                }

            }

            // The FILES count minus the rows flagged as non-music.
            result.totalMatches = audioCount - nonMusicItemNum;
            Log.i(LOG_TAG, "SearchKeywordHandler browse end");
        }

        /**
         * Holds the fields of one Audio-table row needed to build a search entry.
         */
        final class SearchSongInfo {
            public String id = "";
            public String title = "";
            public String album = "";
            public String artist = "";
            public String isMusic = "";

            public SearchSongInfo(String id, String title, String album, String artist, String isMusic) {
                this.id = id;
                this.title = title;
                this.album = album;
                this.artist = artist;
                this.isMusic = isMusic;
            }
        }
    }

    /**
     * Lists all songs through browseSongs, filtered by keywords when the request has criteria, and
     * sorted by title, then album, album id and track.
     */
    protected final class AllSongHandler extends LocalHandler {
        public AllSongHandler(String trKey) {
            super(trKey);
        }

        @Override
        public final void browse2(BrowseRequest request, BrowseResult result) {
            if (request.hasCriteria()) {
                String searchValue = request.criteria.searchValue;
                // Splits on runs of whitespace. A leading space gives an empty first keyword,
                // which becomes "%%" and matches every row.
                String[] keywords = searchValue.split("\\s+");

                for (int i = 0; i < keywords.length; i++) {
                    // Escapes each keyword and wraps it in %, so it matches anywhere in the text.
                    keywords[i] = "%" + Escaper.escape(keywords[i]) + "%";
                }

                String selection = "";

                int i;
                for (i = 0; i < keywords.length - 1; i++) {
                    // Each keyword must occur in title, album and artist joined together, with all
                    // terms ANDed. COALESCE stops one null column from making the whole joined
                    // string null. Example: "blue moon" yields two terms bound to "%blue%" and
                    // "%moon%".
                    selection = selection + " ( COALESCE(" + MediaStore.Audio.Media.TITLE + ", '') || COALESCE(" + MediaStore.Audio.Media.ALBUM + ", '') || COALESCE(" + MediaStore.Audio.Media.ARTIST + ", '') " + " like ?  escape '\\') and ";
                }

                selection = selection + " ( COALESCE(" + MediaStore.Audio.Media.TITLE + ", '') || COALESCE(" + MediaStore.Audio.Media.ALBUM + ", '') || COALESCE(" + MediaStore.Audio.Media.ARTIST + ", '') " + " like ?  escape '\\')";
                MediaStoreMusicHandler.this.browseSongs(selection, keywords, MediaStore.Audio.Media.TITLE + " ASC," + MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.ALBUM_ID + "," + MediaStore.Audio.Media.TRACK, request, result);
                // Only the keyword search prefixes entry ids with the request path.
                result.prefixIds(request.path);
            } else {
                MediaStoreMusicHandler.this.browseSongs(null, null, MediaStore.Audio.Media.TITLE + " ASC," + MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.ALBUM_ID + "," + MediaStore.Audio.Media.TRACK, request, result);
            }
        }
    }

    /**
     * Groups the all, album, artist and one children; the "one" child reuses the album label.
     */
    protected final class LocalMediaHandler extends LocalHandler {
        public LocalMediaHandler(String trKey) {
            super(trKey);
            LocalMediaHandler.this.putChild("all", new AllSongHandler(MediaStoreMusicHandler.this.allLabel));
            LocalMediaHandler.this.putChild("album", new AlbumHandler(MediaStoreMusicHandler.this.albumLabel));
            LocalMediaHandler.this.putChild("artist", new ArtistHandler(MediaStoreMusicHandler.this.artistLabel));
            LocalMediaHandler.this.putChild("one", new OneSongHandler(MediaStoreMusicHandler.this.albumLabel));
        }

        @Override
        public final void browse2(BrowseRequest request, BrowseResult result) {
            try {
                // Delegates to the child named in the request; an unknown child is printed and
                // leaves the result as it was.
                super.browseChild(request, result);
            } catch (NoSuchObjectException e) {
                e.printStackTrace();
            }
        }
    }
}
