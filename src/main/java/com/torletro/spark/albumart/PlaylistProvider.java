/*
 * Serves playlists and their contents to a browse tree, using a local SQLite playlist database
 * and, for cloud-synced playlists, a CloudManager. browse2 does one of three things: it lists the
 * playlists in this node's media category, appending cloud playlists on the last page; it lists a
 * cloud playlist's items when the path starts with the cloud playlist directory; or it lists a
 * local playlist's items by play_order, after pruning rows whose media no longer exists. The other
 * overrides create playlists or append items, delete playlists or items, rename a playlist,
 * reorder items, and search playlists by exact name. Media ids are resolved to entries through the
 * LocalMediaHandler. Each override that touches the database opens and closes its own
 * PlaylistDatabase. All of them except the name search hold a class-wide lock while doing so.
 */
package com.torletro.spark.albumart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaItemList;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.mediacloud.util.PathUtils;
import com.torletro.playlist.PlaylistDatabase;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.DispatchNode;
import com.torletro.spark.browse.ItemEntry;
import com.torletro.spark.browse.ItemMetadata;
import com.torletro.spark.browse.ObjectEntry;
import com.torletro.util.BitmapUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An empty request.path addresses the list of playlists itself. Any other path names one playlist:
 * a local playlists _id, or a cloud playlist path.
 */
public class PlaylistProvider extends DispatchNode
{
    private static final String logTag = "k";

    /**
     * Static, so every instance shares it. Nodes built for different media types therefore still
     * take turns on the one playlist database.
     */
    private static Object lock = new Object();

    private Context context = null;
    private LocalMediaHandler filter = null;
    /**
     * Stored as Category in playlists and as type in map rows. Values 1, 2 and 3 select the music,
     * video and photo cloud playlist types, and 1 also selects the composite cover built by
     * loadAlbumArt.
     */
    int mediaType = 0;
    /**
     * Evaluated once at class load. A request path that begins with this string is treated as a
     * cloud playlist.
     */
    private static final String cloudPlaylistPrefix = PathUtils.getPlaylistDirectory();

    /**
     * Projection for reads of the playlists table.
     */
    private static String[] PLAYLIST_COLUMNS = new String[] {
        "_id",
        "name",
        "date_added",
    };

    /**
     * Projection for the table that links playlists (playlist_id) to media rows (item_id).
     */
    private static String[] MAP_COLUMNS = new String[] {
        "_id",
        "playlist_id",
        "item_id",
        "type",
    };

    private static String ORDER_BY_NAME = "name ASC";

    /**
     * The filter resolves media ids to browse entries (getItem) and reports which ids still exist
     * (removeStaleItems).
     */
    public PlaylistProvider(Context context, String id, String name, LocalMediaHandler filter, int type)
    {
        super(id, name);
        this.context = context;
        this.filter = filter;
        this.mediaType = type;
    }

    @Override
    public final void browse2(BrowseRequest request, BrowseResult result)
    {
        // Holds the shared lock for the whole browse, including the wait for the cloud callback
        // below, so other instances block until that callback finishes.
        synchronized (lock) {
            PlaylistDatabase playlistDB = new PlaylistDatabase(context);
            Log.d(logTag, "Playlist browse " + request.objectId);
            SQLiteDatabase db = playlistDB.getReadableDatabase();
            Cursor cursor = null;
            // browse playlists
            if (request.path == null || request.path.length() == 0) {
                // Root listing: only playlists whose Category equals this node's mediaType, sorted
                // by name.
                String where = "Category =?";
                String[] whereArgs = {
                    String.valueOf(mediaType)
                };

                String orderBy = ORDER_BY_NAME;

                cursor = db.query("playlists", PLAYLIST_COLUMNS, where, whereArgs,
                    null, null, orderBy);
                if (cursor != null) {
                    int cursorColId = cursor.getColumnIndexOrThrow("_id");
                    int cursorColName = cursor.getColumnIndexOrThrow("name");

                    int cursorCount = cursor.getCount();
                    // Paging window: for example, startIndex 10 with maxCount 50 over 12 rows
                    // gives end 60, which is clamped to 12, so rows 10 and 11 are emitted. A
                    // negative sum is also clamped to the row count.
                    long start = request.startIndex;
                    long end = start + request.maxCount;
                    if (end > cursorCount || end < 0) {
                        end = cursorCount;
                    }

                    // A start outside 0 to count-1 emits nothing and leaves totalMatches as it
                    // was.
                    if (start >= 0 && start < cursorCount) {
                        for (int i = (int) start; i < end; ++i) {
                            cursor.moveToPosition(i);
                            // The playlist _id becomes the entry id, which is what a later browse
                            // passes back as request.path to list this playlist's items.
                            String id = String.valueOf(cursor.getInt(cursorColId));
                            String title = cursor.getString(cursorColName);
                            ItemMetadata metadata = new ItemMetadata();

                            metadata.setProperty("title", title);
                            metadata.setProperty("upnpclass", "object.container");

                            // Add album art URI
                            if (mediaType == 1) {
                                // Music playlists get a composite cover from up to four distinct
                                // item covers. A null result, meaning no map rows, is stored as an
                                // empty URI.
                                String uri = loadAlbumArt(id, request, db, context);
                                if (TextUtils.isEmpty(uri)) {
                                    uri = "";
                                }
                                metadata.setProperty("albumArtURI", uri);
                            } else {
                                // Other media types use the cover and orientation of whichever map
                                // row the unordered query returns first.
                                AlbumArt albumArt = null;

                                String innerWhere = "playlist_id = ?";
                                String[] innerWhereArgs = {
                                    id
                                };
                                Cursor innerCursor =
                                    db.query("media_playlists_map", MAP_COLUMNS, innerWhere,
                                        innerWhereArgs, null, null, null);
                                // If the cursor is null, albumArt stays null, so no albumArtURI
                                // property and no orientation resource are set.
                                if (innerCursor != null) {
                                    if (innerCursor.getCount() != 0) {
                                        int innerCursorColId =
                                            innerCursor.getColumnIndexOrThrow("item_id");
                                        innerCursor.moveToFirst();
                                        int mediaId = innerCursor.getInt(innerCursorColId);
                                        // The inner cursor is closed on both the non-empty and the
                                        // empty path before any further queries run.
                                        innerCursor.close();
                                        ObjectEntry item = getItem(String.valueOf(mediaId), request);
                                        if (null != item) {
                                            ItemMetadata itemMetadata = item.metadata;
                                            // Orientation defaults to 0 when the media entry has
                                            // no resource to read it from.
                                            String value = "0";
                                            if (null != itemMetadata.getFirstResource()) {
                                                value = itemMetadata.getFirstResource().getValue("orientation");
                                            }
                                            albumArt = new AlbumArt(itemMetadata.getAlbumArtUri(), value);
                                        } else {
                                            // A map row whose media no longer resolves still
                                            // yields an empty URI with orientation 0, rather than
                                            // leaving the property unset.
                                            albumArt = new AlbumArt("", "0");
                                        }
                                    } else {
                                        innerCursor.close();
                                    }
                                }
                                // Null only for an empty playlist or a null cursor. The
                                // orientation goes into a new resource so clients read it the same
                                // way as on media items.
                                if (albumArt != null) {
                                    metadata.setProperty("albumArtURI", albumArt.albumArtUri == null ? "" : albumArt.albumArtUri);
                                    ItemMetadata.ResourceEntry resource = new ItemMetadata.ResourceEntry();
                                    resource.setValue("orientation", String.valueOf(albumArt.orientation));
                                    metadata.addResource(resource);
                                }
                            }

                            ItemEntry entry = new ItemEntry(id, request.path, metadata);
                            String[] childWhereArgs = {
                                id
                            };
                            int childCount = 0;
                            // The child count is the raw number of map rows, so it can include
                            // media that has gone missing until that playlist is itself browsed
                            // and pruned.
                            Cursor c = db.query("media_playlists_map", MAP_COLUMNS,
                                "playlist_id = ?", childWhereArgs,
                                null, null, null);
                            if (c != null) {
                                try {
                                    childCount = c.getCount();
                                } finally {
                                    c.close();
                                }
                            }

                            entry.setChildCount(childCount);
                            result.addEntry(entry);
                        }
                        // Local total only; the cloud callback below adds its own totalSize on
                        // top.
                        result.totalMatches = cursorCount;
                    }

                    // Cloud playlists are fetched only when this page reaches the end of the local
                    // list. Because end is clamped, a start at or past the local count (for
                    // example start 12 over 12 rows) also lands here.
                    if (end == cursorCount) {
                        try {
                            // The calling thread's own object serves as the monitor. The callback
                            // notifies it after filling the result, so browse2 returns with the
                            // cloud entries included.
                            final Thread thread = Thread.currentThread();
                            // Set to false under the monitor by whichever callback runs. If it is
                            // already false when the caller takes the monitor, the caller skips
                            // the wait, so an early callback cannot strand it.
                            final AtomicBoolean residualWork = new AtomicBoolean(true);
                            PlaylistType playlistType = null;
                            // Types other than 1, 2 and 3 leave playlistType null, so no cloud
                            // call is made and no wait happens.
                            switch (mediaType) {
                                case 1:
                                    playlistType = PlaylistType.Music;
                                    break;
                                case 2:
                                    playlistType = PlaylistType.Video;
                                    break;
                                case 3:
                                    playlistType = PlaylistType.Photo;
                                    break;
                                default:
                                    Log.w(logTag, "Unsupport playlist type with media type = " + mediaType);
                                    break;
                            }
                            if (playlistType != null) {
                                final CloudManager cloudManager = CloudManager.getInstance(this.context);
                                // Exactly one of onSuccess and onError clears the flag. Each
                                // releases the manager before notifying.
                                cloudManager.getSyncPlaylists(playlistType, new Callback() {
                                    @Override
                                    public final void onSuccess(Object object)
                                    {
                                        final MediaItemList items = (MediaItemList) object;
                                        for (MediaItem item : items.items) {
                                            ItemMetadata metadata = new ItemMetadata();
                                            metadata.setProperty("title", item.getTitle());
                                            metadata.setProperty("upnpclass", "object.container");
                                            // item.count is treated as a local media id. The cover
                                            // is the cloud thumbPath for music and the local
                                            // entry's album art otherwise, and it is set only when
                                            // that id resolves locally.
                                            ObjectEntry entry = getItem(String.valueOf(item.count), new BrowseRequest());
                                            if (entry != null) {
                                                String uri = "";
                                                if (PlaylistProvider.this.mediaType == 1) {
                                                    uri = item.metadata.getString("thumbPath");
                                                } else {
                                                    uri = entry.metadata.getAlbumArtUri();
                                                }

                                                if (TextUtils.isEmpty(uri)) {
                                                    uri = "";
                                                }
                                                metadata.setProperty("albumArtURI", uri);
                                            }
                                            // The entry id is the item's cloud path, with an empty
                                            // parent path.
                                            ItemEntry itemEntry = new ItemEntry(item.getString("path"), "", metadata);
                                            result.addEntry(itemEntry);
                                        }
                                        // The cloud totalSize is added to the local count, so 12
                                        // local playlists plus 3 cloud ones report 15.
                                        result.totalMatches = result.totalMatches + items.getInt("totalSize");
                                        cloudManager.release();
                                        synchronized (thread) {
                                            residualWork.set(false);
                                            thread.notify();
                                        }
                                    }

                                    @Override
                                    public final void onError(Object object)
                                    {
                                        cloudManager.release();
                                        synchronized (thread) {
                                            residualWork.set(false);
                                            thread.notify();
                                        }
                                    }
                                });

                                // block until the cloud callback has delivered its results
                                synchronized (thread) {
                                    // Checked and waited on inside the same monitor the callbacks
                                    // use to clear and notify.
                                    if (residualWork.get()) {
                                        thread.wait();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Failures here, including an interrupted wait, are only logged. The
                            // local entries already added stay in the result.
                            Log.e(logTag, "getCloudPlaylistsSync failed", e);
                        }
                    }
                } else {
                    // With no cursor there is nothing to list. The database is closed here because
                    // this return skips the shared close at the end.
                    playlistDB.close();
                    result.totalMatches = 0;
                    return;
                }
            } else if (request.path.indexOf(cloudPlaylistPrefix) == 0) {
                // The full request path is the cloud playlist id. The whole item list is returned
                // without applying startIndex or maxCount.
                try {
                    final String cuid = request.path;
                    final Thread thread = Thread.currentThread();
                    final AtomicBoolean residualWork = new AtomicBoolean(true);
                    final CloudManager cloudManager = CloudManager.getInstance(context);
                    cloudManager.getSyncPlaylistContent(cuid, new Callback() {
                        @Override
                        public final void onSuccess(Object object)
                        {
                            final MediaItemList items = (MediaItemList) object;
                            int index = 0;
                            for (MediaItem item : items.items) {
                                // Items that do not resolve to a local media entry are dropped.
                                // Resolved entries take the cloud item path as their id.
                                ObjectEntry objectEntry = getItem(String.valueOf(item.count), new BrowseRequest());
                                if (objectEntry != null) {
                                    objectEntry.setId(item.getString("path"));
                                    result.addEntry(objectEntry);
                                    index = index + 1;
                                }
                            }
                            // Counts only the resolved items, so 5 cloud items of which 2 are
                            // missing locally report 3.
                            result.totalMatches = index;
                            cloudManager.release();
                            synchronized (thread) {
                                residualWork.set(false);
                                thread.notify();
                            }
                        }

                        @Override
                        public final void onError(Object object)
                        {
                            cloudManager.release();
                            synchronized (thread) {
                                residualWork.set(false);
                                thread.notify();
                            }
                        }
                    });

                    synchronized (thread) {
                        if (residualWork.get()) {
                            thread.wait();
                        }
                    }
                } catch (Exception e) {
                    Log.e(logTag, "getCloudPlaylistContentSync failed", e);
                }
            } else {
                // get playlist content
                removeStaleItems(db, request);
                // Local playlist: the path is the playlists _id. The earlier pruning removes rows
                // whose media is gone before counting.
                String where = "playlist_id = ?";
                String[] whereArgs = {
                    request.path
                };
                String order = "play_order";

                // Ordered by play_order, which createObjects assigns and deleteObjects rewrites.
                cursor =
                    db.query("media_playlists_map", MAP_COLUMNS, where, whereArgs, null, null,
                        order);
                if (null != cursor) {
                    int cursorColId = cursor.getColumnIndexOrThrow("_id");
                    int cursorColItemId =
                        cursor.getColumnIndexOrThrow("item_id");
                    int cursorCount = cursor.getCount();
                    long start = request.startIndex;
                    long end = start + request.maxCount;
                    if (end > cursorCount || end < 0) {
                        end = cursorCount;
                    }

                    if (start >= 0 && start < cursorCount) {
                        int item_index = 0;
                        for (int i = (int) start; i < end; i++) {
                            cursor.moveToPosition(i);
                            int id = cursor.getInt(cursorColId);
                            String item_id = String.valueOf(cursor.getInt(cursorColItemId));
                            ObjectEntry entry = getItem(item_id, request);
                            if (entry != null) { // not null, the item exists in db
                                // The entry id becomes the map row _id rather than the media id,
                                // which is the value deleting and reordering items match on.
                                entry.setId(String.valueOf(id));
                                result.addEntry(entry);
                                item_index++;
                            }
                        }
                        // A first page in which no row resolves reports 0. Otherwise the total is
                        // the raw map row count, unresolved rows included.
                        if (start == 0 && item_index == 0) {
                            result.totalMatches = 0;
                        } else {
                            result.totalMatches = cursorCount;
                        }
                        result.prefixIds(request.path);
                    }
                } else {
                    playlistDB.close();
                    result.totalMatches = 0;
                    return;
                }
            }

            // Only the root and local-item branches set cursor; the cloud branch leaves it null.
            if (cursor != null)
                cursor.close();
            playlistDB.close();
        }
    }


    @Override
    public final void createObjects(BrowseRequest request, JSONArray params,
            BrowseResult result)
    {
        // Writes run under the same lock as browsing.
        synchronized (lock) {
            PlaylistDatabase playlistDB = new PlaylistDatabase(context);
            Log.d(logTag, "Playlist createObject " + request.objectId);
            SQLiteDatabase db = playlistDB.getWritableDatabase();
            ContentValues cr = new ContentValues();
            try {
                // naming a new playlist
                if (request.path == null || request.path.length() == 0) {
                    // Empty path means a new playlist: params[0] is its name, and it is filed
                    // under this node's category.
                    String playlistName = params.getString(0);
                    cr.put("name", playlistName);
                    cr.put("Category", mediaType);

                    // The date is stored in seconds, not milliseconds.
                    long date = System.currentTimeMillis() / 1000;
                    cr.put("date_added", date);
                    long playlistId = db.insertOrThrow("playlists", null, cr);
                    // The returned id is the request objectId, an underscore, then the new row id,
                    // matching the suffix form the delete and rename paths parse.
                    String objectId = request.objectId + "_" + String.valueOf(playlistId);
                    ItemEntry entry = new ItemEntry(objectId, request.path, null);
                    result.addEntry(entry);
                } else {
                    /** add a item to a playlist */
                    for (int i = 0; i < params.length(); i++) {
                        // The text after the last underscore is the id, so a param ending in _42
                        // gives 42. A param with no underscore gives the whole string.
                        String param = params.getString(i);
                        String itemId = param.substring(param.lastIndexOf("_") + 1);

                        // A param containing playlist refers to a row of another playlist's map,
                        // and is resolved to that row's media item_id.
                        if (param.indexOf("playlist") != -1) {
                            // for local browsing
                            String[] PROJECTION =
                                new String[] {
                                    "_id",
                                    "item_id",
                            };

                            String SELECTION = "_id = ?";
                            String[] SELECTION_ARGS = {
                                itemId
                            };
                            Cursor cursor =
                                db.query("media_playlists_map", PROJECTION,
                                    SELECTION, SELECTION_ARGS, null, null, null);
                            // Cleared first, so a map row that cannot be found leaves it empty and
                            // the insert below is skipped.
                            itemId = "";
                            if (null != cursor) {
                                if (cursor.getCount() != 0) {
                                    int cursorColId =
                                        cursor.getColumnIndexOrThrow("item_id");
                                    cursor.moveToFirst();
                                    itemId = String.valueOf(cursor.getInt(cursorColId));
                                    cursor.close();
                                }
                            }
                        }

                        // Plain media ids are inserted as they are. Playlist-sourced ones are
                        // inserted only if their lookup found a media id.
                        if (param.indexOf("playlist") == -1 || !itemId.equals("")) {
                            // The same ContentValues is reused for every param; each key is
                            // overwritten on every pass.
                            cr.put("item_id", itemId);
                            cr.put("playlist_id", request.path);
                            cr.put("type", mediaType);

                            // get the max order from a playlist
                            String[] PROJECTION =
                                new String[] {
                                    "_id",
                                    "playlist_id",
                                    "MAX(play_order)",
                            };

                            String SELECTION = "playlist_id = ?";
                            String[] SELECTION_ARGS = {
                                request.path
                            };
                            // An aggregate query returns one row holding the current highest
                            // play_order for this playlist.
                            Cursor cursor =
                                db.query("media_playlists_map", PROJECTION, SELECTION,
                                    SELECTION_ARGS, null, null, null);
                            // Stays 0 if the query returns nothing, so the first item gets order
                            // 1.
                            int itemOrder = 0;
                            if (null != cursor) {
                                if (cursor.getCount() != 0) {
                                    int cursorColId =
                                        cursor.getColumnIndexOrThrow("MAX(play_order)");
                                    cursor.moveToFirst();
                                    itemOrder = cursor.getInt(cursorColId);
                                    cursor.close();
                                }
                            }

                            // Appends after the current maximum: a playlist whose highest order is
                            // 5 gets 6.
                            cr.put("play_order", (itemOrder + 1));

                            long Id = db.insertOrThrow("media_playlists_map", null, cr);
                            // Each inserted map row is reported as objectId, underscore, then the
                            // new map row id.
                            String objectId = request.objectId + "_" + String.valueOf(Id);
                            ItemEntry entry = new ItemEntry(objectId, request.path, null);
                            result.addEntry(entry);
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed params array stops the loop. Rows inserted before the failure stay,
                // and the database is still closed in finally.
                e.printStackTrace();
            } catch (SQLiteException e) {
                Log.e(logTag, "SQLiteException in createObject", e);
            } finally {
                playlistDB.close();
            }

        }
    }

    /**
     * Looks up a single media row by _id through the filter, using a copy of the request narrowed
     * to one result. Returns null when no row matches.
     */
    private ObjectEntry getItem(String item_id, BrowseRequest request) {
        String SELECTION = "_id = ?";
        String[] SELECTION_ARGS = {
            item_id
        };
        BrowseRequest req = new BrowseRequest(request);
        req.startIndex = 0;
        req.maxCount = 1;
        BrowseResult result_ = new BrowseResult();

        filter.queryRows(SELECTION, SELECTION_ARGS, null, req, result_);

        if (result_.entries.size() > 0)
            return result_.getEntry(0);
        return null;
    }

    /**
     * Immutable pair of a cover URI and the orientation string taken from a media resource.
     */
    static final class AlbumArt
    {
        final String albumArtUri;
        final String orientation;

        AlbumArt(String albumArtUri, String orientation)
        {
            this.albumArtUri = albumArtUri;
            this.orientation = orientation;
        }
    }

    /**
     * Deletes rather than updates. An empty path removes whole playlists along with their map
     * rows; any other path removes item rows from that one playlist.
     */
    @Override
    public final void updateObjects(BrowseRequest request, JSONArray paths,
            BrowseResult result)
    {
        synchronized (lock) {
            PlaylistDatabase playlistDB = new PlaylistDatabase(context);
            Log.d(logTag, "Playlist destroyObject " + request.objectId);
            SQLiteDatabase db = playlistDB.getWritableDatabase();
            try {
                StringBuilder builder = new StringBuilder();
                List<String> whereArgs = new ArrayList<String>();
                // delete playlist from db
                if (request.path == null || request.path.length() == 0) {
                    // Builds one bound placeholder per path, for example _id IN (?,?,?) for three
                    // paths, holding the text after each path's last underscore.
                    builder.append("_id IN (");
                    for (int i = 0; i < paths.length(); i++) {
                        String param = paths.getString(i);
                        String itemId = param.substring(param.lastIndexOf("_") + 1);
                        builder.append("?");
                        whereArgs.add(itemId);
                        if (i < paths.length() - 1) {
                            builder.append(",");
                        }
                    }
                    builder.append(")");
                    String[] args = whereArgs.toArray(new String[0]);
                    // Playlists are deleted first, then their map rows, both with the same
                    // argument array.
                    db.delete("playlists", builder.toString(), args);
                    // The rewrite turns _id IN (?,?) into playlist_id IN (?,?), so map rows of the
                    // deleted playlists go too.
                    db.delete("media_playlists_map", builder.toString().replace("_id", "playlist_id"),
                        args);

                    // Only the first path is echoed back as the result entry.
                    ItemEntry entry = new ItemEntry(paths.getString(0), request.path, null);
                    result.addEntry(entry);
                } else { // delete item from a playlist
                    // The playlist id is bound first, then the map row ids, matching the order of
                    // the placeholders in the string.
                    builder.append("playlist_id = ?");
                    whereArgs.add(request.path);
                    builder.append(" AND ");
                    builder.append("_id IN (");
                    for (int i = 0; i < paths.length(); i++) {
                        String param = paths.getString(i);
                        String itemId = param.substring(param.lastIndexOf("_") + 1);
                        builder.append("?");
                        whereArgs.add(itemId);
                        if (i < paths.length() - 1) {
                            builder.append(",");
                        }
                    }
                    builder.append(")");
                    db.delete("media_playlists_map", builder.toString(), whereArgs.toArray(new String[0]));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                playlistDB.close();
            }

        }
    }

    /**
     * Renames the playlist whose _id is the request path to newName. An empty path returns with no
     * change, but the finally block still closes the database.
     */
    @Override
    public final void searchObjects(BrowseRequest request, String newName,
            BrowseResult result)
    {
        synchronized (lock) {
            PlaylistDatabase playlistDB = new PlaylistDatabase(context);
            Log.d(logTag, "Playlist updateObject " + request.objectId);
            SQLiteDatabase db = playlistDB.getWritableDatabase();
            try {
                if (request.path == null || request.path.length() == 0)
                    return;
                ContentValues var = new ContentValues();
                var.put("name", newName);
                // Only the name column changes; category and date stay as they were.
                db.update("playlists", var, "_id= ?",
                    new String[] {
                        request.path
                    });

                ItemEntry entry = new ItemEntry(request.path, null, null);
                result.addEntry(entry);
            } finally {
                playlistDB.close();
            }
        }
    }

    /**
     * Rewrites play_order for the map rows listed in params. Each param's position in the array
     * becomes its new order, starting at 1.
     */
    @Override
    public final void deleteObjects(BrowseRequest request, JSONArray params,
            BrowseResult result)
    {
        synchronized (lock) {
            PlaylistDatabase playlistDB = new PlaylistDatabase(context);
            Log.d(logTag, "Playlist reorderObject " + request.objectId);
            SQLiteDatabase db = playlistDB.getWritableDatabase();
            try {
                if (request.path == null || request.path.length() == 0)
                    return;
                else {
                    Log.d(logTag, "reorder playlist start");
                    // The statement takes the form UPDATE media_playlists_map SET play_order =
                    // CASE _id WHEN ? THEN 1 WHEN ? THEN 2 ELSE play_order END WHERE _id IN (?,?).
                    String whereItemIdSegment = "WHERE _id IN ( ";
                    String sql = "UPDATE media_playlists_map SET ";
                    String workPlayOrder = "CASE _id";
                    boolean isFirst = true;
                    int playOrder = 0;
                    List<String> mapIds = new ArrayList<String>();
                    for (int i = 0; i < params.length(); i++) {
                        String param = params.getString(i);
                        String mapId = param.substring(param.lastIndexOf("_") + 1);
                        // Params ending in _10 then _4 give row 10 order 1 and row 4 order 2.
                        playOrder = i + 1;
                        workPlayOrder += " WHEN ? THEN " + playOrder;

                        if (!isFirst) whereItemIdSegment +=",";
                        whereItemIdSegment += "?";
                        mapIds.add(mapId);
                        isFirst = false;
                    }
                    // ELSE keeps the existing order for any row the CASE does not list.
                    workPlayOrder +=  " ELSE play_order END";

                    whereItemIdSegment +=")";
                    sql += "play_order = " + workPlayOrder + " " + whereItemIdSegment;
                    // the ids are bound once for the CASE branches and once for the IN list
                    Object[] bindArgs = new Object[mapIds.size() * 2];
                    for (int i = 0; i < mapIds.size(); i++) {
                        bindArgs[i] = mapIds.get(i);
                        bindArgs[mapIds.size() + i] = mapIds.get(i);
                    }
                    // The bound ids are strings compared with the integer _id column, relying on
                    // SQLite's type affinity to match them.
                    db.execSQL(sql, bindArgs);

                }

                Log.d(logTag, "reorder playlist done");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SQLiteException e) {
                Log.e(logTag, "SQLiteException in createObject", e);
            } finally {
                playlistDB.close();
            }
        }
    }

    /**
     * Finds playlists in this category whose name equals the text after the last = in the filter.
     * A non-empty path returns nothing.
     */
    @Override
    public final void searchChildren(BrowseRequest request, String filter,
            BrowseResult result)
    {
        PlaylistDatabase playlistDB = new PlaylistDatabase(context);
        Log.d(logTag, "Playlist search " + request.objectId);
        SQLiteDatabase db = playlistDB.getWritableDatabase();
        try {
            if (request.path == null || request.path.length() == 0) {
                int Category = mediaType;
                // A filter such as name=Road yields Road. A filter with no = is used whole.
                filter = filter.substring(filter.lastIndexOf("=") + 1);
                // The category is an int from the field and is concatenated into the clause; only
                // the user-supplied name is bound.
                String where =
                    "Category=" + Category + " AND name =?";
                String argWhere[] = new String[] {
                    filter
                };
                Cursor cursor =
                    db.query("playlists", PLAYLIST_COLUMNS, where, argWhere, null, null,
                        null);

                if (cursor != null) {
                    int cursorColId = cursor.getColumnIndexOrThrow("_id");
                    int cursorColName = cursor.getColumnIndexOrThrow("name");

                    int cursorCount = cursor.getCount();
                    long start = request.startIndex;
                    long end = start + request.maxCount;
                    if (end > cursorCount || end < 0) {
                        end = cursorCount;
                    }

                    if (start >= 0 && start < cursorCount) {
                        for (int i = (int) start; i < end; ++i) {
                            cursor.moveToPosition(i);
                            int id = cursor.getInt(cursorColId);
                            // Entries use the objectId_rowid form, with request.objectId as their
                            // parent.
                            String objectId = request.objectId + "_" + String.valueOf(id);
                            String title = cursor.getString(cursorColName);
                            ItemMetadata metadata = new ItemMetadata();

                            metadata.setProperty("title", title);
                            metadata.setProperty("upnpclass", "object.container");
                            ItemEntry entry = new ItemEntry(objectId, request.objectId, metadata);
                            result.addEntry(entry);
                        }
                        result.totalMatches = cursorCount;
                    }
                    cursor.close();
                } else {
                    playlistDB.close();
                    result.totalMatches = 0;
                    return;
                }
            }
        } finally {
            playlistDB.close();
        }
    }

    /**
     * Builds a composite cover from the distinct covers of a playlist's items, taken in play
     * order. Returns null when the playlist has no rows, an empty string when no item has a cover,
     * and otherwise the path from BitmapUtil.getPlaylistCoverPath.
     */
    private String loadAlbumArt(String playlistId,
                                BrowseRequest request, SQLiteDatabase db, Context context)
    {
        String where = "playlist_id = ?";
        String[] whereArgs = {
            playlistId
        };

        // Grouping by item_id gives each media item once, even if it was added to the playlist
        // several times.
        Cursor cursor = db.query(true, "media_playlists_map", MAP_COLUMNS,
            where, whereArgs, "item_id", null,
            "play_order ASC", null);
        if (null == cursor) {
            return null;
        }

        // Counts the distinct non-empty cover URIs collected. For covers A, A, B, C, D, E it takes
        // A, B, C, D and stops at four.
        int emptyCover = 0;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        int itemIdIndex = cursor.getColumnIndexOrThrow("item_id");
        // albumArtUri is reused for each item and finally overwritten with the result.
        String item_id = "", albumArtUri = "";
        ArrayList<String> albumArtUris = new ArrayList<String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            item_id = String.valueOf(cursor.getInt(itemIdIndex));
            ObjectEntry entry = getItem(item_id, request);
            if (entry != null) {
                albumArtUri = entry.metadata.getAlbumArtUri();
                if (!TextUtils.isEmpty(albumArtUri)) {
                    // The first row's cover is added without a duplicate check, since the list is
                    // still empty at that point.
                    if (cursor.isFirst()) {
                        ++emptyCover;
                        albumArtUris.add(albumArtUri);
                    } else {
                        if (!albumArtUris.contains(albumArtUri)) {
                            ++emptyCover;
                            albumArtUris.add(albumArtUri);
                        }
                    }
                }
            }

            // at most four distinct covers are collected
            if (emptyCover == 4) {
                Log.v(logTag, "Get the max boundary");
                break;
            }
            cursor.moveToNext();
        }

        cursor.close();
        // Items exist, but none resolved to an entry with a non-empty cover.
        if (emptyCover == 0) {
            Log.w(logTag, "there are no any albumArt in the playlists");
            albumArtUri = "";
        } else {
            // The uri list is in play order and holds one to four entries.
            albumArtUri = BitmapUtil.getPlaylistCoverPath(albumArtUris, context);
        }
        return albumArtUri;
    }

    /**
     * Removes map rows whose media item the filter no longer finds. The playlist's distinct
     * item_ids are passed to findIds, and the ids missing from its answer are deleted.
     */
    private void removeStaleItems(SQLiteDatabase db, BrowseRequest request)
    {
        String where = "playlist_id = ?";
        String[] whereArgs = {
            request.path
        };

        // Groups by item_id so each media id is checked only once.
        Cursor cursor = db.query("media_playlists_map", MAP_COLUMNS,
            where, whereArgs, "item_id", null,
            null);
        if (null == cursor) {
            return;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        int itemIdIndex = cursor.getColumnIndexOrThrow("item_id");
        List<Integer> ids = new LinkedList<Integer>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ids.add(cursor.getInt(itemIdIndex));
            cursor.moveToNext();
        }
        cursor.close();

        // A null result means the check could not be made, so no rows are removed.
        List<Integer> target = filter.findIds(ids);

        if (null == target) {
            return;
        }

        // With ids 3, 5 and 9, and 3 and 9 found, only 5 remains and is deleted.
        if (target.size() < ids.size()) {
            ids.removeAll(target);
            if (ids.size() > 0) {
                deleteItems(db, ids);
            }
        }
    }

    /**
     * Deletes map rows by item_id across every playlist, not only the one being browsed. Callers
     * pass a non-empty list.
     */
    private static void deleteItems(SQLiteDatabase db, List<Integer> adds)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("item_id IN (");

        for (Iterator<Integer> iter = adds.iterator(); iter.hasNext();)
        {
            Integer id = iter.next();
            // The ids are Integers, so they are appended as literals instead of bound arguments,
            // giving for example item_id IN (5,8).
            builder.append(id);
            if (iter.hasNext()) {
                builder.append(",");
            }
        }
        builder.append(")");
        // The affected-row count is only logged.
        int rows = db.delete("media_playlists_map", builder.toString(), null);
        Log.d(logTag, "Delete item in playlist query: " + rows);
    }
}
