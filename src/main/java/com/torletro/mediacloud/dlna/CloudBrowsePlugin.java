/*
 * Exposes cloud media browsing to a web page through a JavaScript bridge. The page calls browse or
 * getPlaylistsContent with a callback name. The plugin routes each request by the shape of its id
 * to one CloudManager query, packs the asynchronous result into a JSON string and sends it back
 * with host.CallJSFunction. Container ids that the plugin hands out embed this instance's
 * idSeparator and are split again when the page browses into them, so they round-trip only through
 * the same instance. Callbacks that answer the page check host first, and failures of the page
 * requests in browse are answered through answerFailure.
 */
package com.torletro.mediacloud.dlna;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.callback.Callback;
import com.torletro.jsbridge.JsBridge;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.CloudDatabase;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaItemList;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.MetadataList;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.mediacloud.util.PathUtils;
import com.torletro.mediacloud.util.TimeUtils;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.DlnaUtil;
import com.torletro.util.FileNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudBrowsePlugin implements JsBridge {
    private static final String logTag = "a";
    /**
     * Prefix that sends an id to getPlaylistContent in browse. It is run once through
     * PathUtils.collapseSlashes when the class loads.
     */
    private static final String rootPath = PathUtils.collapseSlashes("/PDVD//.playlist/");
    /**
     * Set to null by release. Callbacks that answer the page test it before calling back into the
     * page, so results arriving after release are dropped.
     */
    private HufHost host;
    private CloudManager cloudService;
    /**
     * Joins a parent id to extra fields (album, artist, date) in child container ids, and browse
     * splits on it to read them back. It contains this instance's creation time in milliseconds,
     * so ids made by one instance do not split under another. It holds only underscores and
     * digits, so String.split's regex matches it literally.
     */
    private final String idSeparator = "_" + new Date().getTime() + "_";
    /**
     * Seeded with the current time. Its ints make item and album ids differ between calls; they
     * cannot be reproduced or parsed back.
     */
    private Random random = new Random(new Date().getTime());

    /**
     * Takes the shared CloudManager through getInstance, passing the application context rather
     * than the host.
     */
    public CloudBrowsePlugin(HufHost host) {
        this.host = host;
        cloudService = CloudManager.getInstance(host.getApplicationContext());

    }

    @Override
    public void release() {
        // Clearing host first makes any callback that completes later skip its CallJSFunction.
        this.host = null;
        if (this.cloudService != null) {
            // Releases the manager and drops the reference. Every browse path calls cloudService,
            // so the plugin cannot serve requests after this.
            this.cloudService.release();
            this.cloudService = null;
        }
    }

    @JavascriptInterface
    public void cancelRequest(String usn, final String callbackName) {
        Log.v(logTag, "cancelRequest");
        return;
    }

    /**
     * Fetches the contents of the playlists named by playlistIds, which is passed through
     * unparsed. The result goes to callbackName as the bare array from packPlaylistFilesToJson,
     * with no ticket and no browse envelope.
     */
    @JavascriptInterface
    public void getPlaylistsContent(final String playlistIds, final String callbackName) {
        Log.v(logTag, "getPlaylistsContent");
        final Callback callback = new Callback() {
            @Override
            public void onSuccess(final Object result) {
                // The manager delivers a MediaItemList here. Any other type would throw
                // ClassCastException inside this callback.
                MediaItemList list = (MediaItemList) result;
                if (host != null) {
                    String[] p = new String[1];
                    // CallJSFunction takes the arguments as an array; its single element is the
                    // JSON text.
                    p[0] = packPlaylistFilesToJson(list);
                    host.CallJSFunction(callbackName, p);
                }
            }

            @Override
            public void onError(final Object error) {
            }
        };
        cloudService.getPlaylistsContent(playlistIds, callback);

    }

    /**
     * Answers one page of a browse for id. startStr is the item offset; countStr is read only for
     * plain file listings; browseFlag and context are not read. Ids are tried in order: all cloud
     * songs, album ids, artist ids, cloud playlist types, ids under rootPath, and then path-like
     * ids that list dates, files or folders. Each branch issues one asynchronous CloudManager
     * call, and its callback echoes ticket back to callbackName.
     */
    @JavascriptInterface
    public void browse(final String id, final String startStr,
            final String countStr, final String ticket, final String callbackName,
            String browseFlag, String context) {

        Log.v(logTag, "browse: " + id);
        // A null or empty id returns here without answering the page.
        if (TextUtils.isEmpty(id)) {
            Log.e(logTag, "Try to browse cloud with empty id");
            return;
        }

        // Parsed before routing, so a null or non-numeric startStr throws NumberFormatException
        // and no request is made. For the 30-item pages below, start 0 gives page (0 + 1) / 30 =
        // 0, and start 30 gives (30 + 1) / 30 = 1.
        int start = Integer.valueOf(startStr);
        // pages of 30 items
        int pageIndex = (start + 1) / 30;

        // Cloud Music
        if ("id_cloud_music_media_all".compareTo(id) == 0) {
            // get list of all cloud music
            if (pageIndex == 0) {
                // On the first page only, a second request fetches the song list with page -1 and
                // builds the fast-scroll section index for the current content browser. It runs
                // beside the page request below and never answers the page.
                final Callback indexcallback = new Callback() {
                    @Override
                    public void onSuccess(final Object result) {
                        MediaItemList list = (MediaItemList) result;
                        // alphaIndexer maps each first letter to the index of its first song;
                        // containsKey keeps only the first index, and LinkedHashMap keeps letters
                        // in encounter order. indexerSections maps every index to its letter. For
                        // example, titles Abba, Air and Bach give A→0 and B→2, plus 0→A, 1→A and
                        // 2→B.
                        HashMap<String, Integer> alphaIndexer =
                                new LinkedHashMap<String, Integer>();
                        HashMap<Integer, String> indexerSections =
                                new LinkedHashMap<Integer, String>();
                        List<MediaItem> items = list.items;
                        for (int i = 0; i < items.size(); i++) {
                            // The section key is the title's first character upper-cased, so
                            // titles starting with a and A share one section.
                            String name = items.get(i).getTitle().substring(0, 1).toUpperCase();
                            if (!alphaIndexer.containsKey(name)) {
                                alphaIndexer.put(name, i);
                            }
                            indexerSections.put(i, name);
                        }
                        Set<String> sectionLetters = alphaIndexer.keySet();
                        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
                        // The section names given to the controller are sorted, while alphaIndexer
                        // keeps the list order.
                        Collections.sort(sectionList);
                        try {
                            // The controller is null when no content browser is current. The catch
                            // below also covers a null host or layout manager; in that case it
                            // only logs.
                            if (host.getLayoutManager()
                                    .getCurrentContentBrowserController() != null) {
                                host.getLayoutManager()
                                        .getCurrentContentBrowserController()
                                        .setSectionIndexer(alphaIndexer, indexerSections,
                                                sectionList);
                            }
                        } catch (NullPointerException ex) {
                            Log.e(logTag,
                                    "CloudDeviceBrowsePlgin browse - Null Pointer Exception");
                        }

                    }

                    @Override
                    public void onError(final Object error) {
                    }
                };
                cloudService.getSongs(-1, indexcallback);
            }

            // normal request
            final Callback normalCallback = new Callback() {
                @Override
                public void onSuccess(final Object result) {

                    MediaItemList list = (MediaItemList) result;
                    if (host != null) {
                        String[] s = new String[1];
                        s[0] = packSongsToJson(id, ticket, list);
                        host.CallJSFunction(callbackName, s);
                    }
                }

                @Override
                public void onError(final Object error) {
                    answerFailure(ticket, callbackName);
                }
            };
            // Page request for the song list. It is issued on every page, including the first.
            cloudService.getSongs(pageIndex, normalCallback);

        } else if (id.indexOf("id_cloud_music_media_album") >= 0) {
            // The bare album id lists album containers. Any longer id containing it is an album
            // container made by packAlbumsToJson.
            if ("id_cloud_music_media_album".compareTo(id) == 0) {
                // get albums list
                cloudService.groupByAlbum(pageIndex, new Callback() {
                    @Override
                    public void onSuccess(final Object result) {

                        MetadataList list = (MetadataList) result;
                        if (host != null) {
                            String[] s = new String[1];
                            s[0] = packAlbumsToJson(id, ticket, list);
                            host.CallJSFunction(callbackName, s);
                        }
                    }

                    @Override
                    public void onError(final Object error) {
                        answerFailure(ticket, callbackName);
                    }
                });
            } else {

                // Album container ids are parent + sep + album + sep + artist + sep + random int.
                // Writing sep as S, "id_cloud_music_media_album S Blue S Ann S 42" splits to
                // [parent, Blue, Ann, 42], giving album Blue and artist Ann. Missing parts become
                // empty strings.
                String[] part = id.split(idSeparator);
                String album = part.length > 1 ? part[1] : "";
                String artist = part.length > 2 ? part[2] : "";

                cloudService.getSongsByAlbum(album, artist, pageIndex, new Callback() {
                    @Override
                    public void onSuccess(final Object result) {

                        MediaItemList list = (MediaItemList) result;
                        if (host != null) {
                            String[] s = new String[1];
                            s[0] = packSongsToJson(id, ticket, list);
                            host.CallJSFunction(callbackName, s);
                        }
                    }

                    @Override
                    public void onError(final Object error) {
                        answerFailure(ticket, callbackName);
                    }
                });
            }

        } else if (id.indexOf("id_cloud_music_media_artist") >= 0) {

            // The bare artist id lists artist containers. Longer ids containing it are artist
            // containers made by packArtistsToJson.
            if ("id_cloud_music_media_artist".compareTo(id) == 0) {
                // get artists
                cloudService.groupByArtist(pageIndex, new Callback() {
                    @Override
                    public void onSuccess(final Object result) {

                        MetadataList list = (MetadataList) result;
                        if (host != null) {
                            String[] s = new String[1];
                            s[0] = packArtistsToJson(id, ticket, list);
                            host.CallJSFunction(callbackName, s);
                        }
                    }

                    @Override
                    public void onError(final Object error) {
                        answerFailure(ticket, callbackName);
                    }
                });
            } else {

                // Artist container ids are parent + sep + artist name, so part[1] is the name; it
                // is empty when there is no separator.
                String[] part = id.split(idSeparator);
                String artistName = part.length > 1 ? part[1] : "";
                cloudService.getSongsByArtist(artistName, pageIndex, new Callback() {
                    @Override
                    public void onSuccess(final Object result) {

                        MediaItemList list = (MediaItemList) result;
                        if (host != null) {
                            String[] s = new String[1];
                            s[0] = packSongsToJson(id, ticket, list);
                            host.CallJSFunction(callbackName, s);
                        }
                    }

                    @Override
                    public void onError(final Object error) {
                        answerFailure(ticket, callbackName);
                    }
                });
            }

        } else if (id.indexOf("id_cloud_playlists_") == 0) {
            String playlistType;
            // Exceptions thrown while parsing the type or starting the request end in the catch
            // below, which sends nothing to the page.
            try {

                // The text after the prefix is the playlist type value. For example,
                // "id_cloud_playlists_X" gives "X" for PlaylistType.fromValue.
                playlistType = id.substring("id_cloud_playlists_".length());
                PlaylistType plType = PlaylistType.fromValue(playlistType);

                // normal request
                Log.v(logTag, "browse playlist with type: " + playlistType);
                cloudService.getPlaylists(plType, new Callback() {
                    @Override
                    public void onSuccess(final Object result) {

                        MediaItemList list = (MediaItemList) result;
                        if (host != null) {
                            String[] s = new String[1];
                            s[0] = packPlaylistsToJson(id, ticket, list);
                            host.CallJSFunction(callbackName, s);
                        }
                    }

                    @Override
                    public void onError(final Object error) {
                        answerFailure(ticket, callbackName);
                    }
                });
            } catch (Exception e) {
                // unknown playlist type: nothing to browse
            }
        } else if (id.indexOf(rootPath) == 0) {
            // Playlist content is requested whole, with no page index, and packed in the same way
            // as files.
            cloudService.getPlaylistContent(id, new Callback() {
                @Override
                public void onSuccess(final Object result) {

                    MediaItemList list = (MediaItemList) result;
                    if (host != null) {
                        String[] s = new String[1];
                        s[0] = packFilesToJson(id, ticket, list);
                        host.CallJSFunction(callbackName, s);
                    }
                }

                @Override
                public void onError(final Object error) {
                    answerFailure(ticket, callbackName);
                }
            });
        } else {
            // paths not three levels deep list dates or files, the rest list folders
            boolean browseFiles =
                    id != null
                            && PathUtils.collapseSlashes(PathUtils.normalizeDirPath(id)).split(
                                    "/").length != 3;
            // For the count above: split drops trailing empty strings, so a trailing slash does
            // not change it, while a leading slash adds an empty first part. "/a/b" gives ["",
            // "a", "b"], a count of 3, and lists folders. "/a/b/c" gives 4 and lists files.
            if (browseFiles) {

                // An id ending in _date lists the date groups of a folder. A longer id that
                // contains _date is a date container made by packDatesToJson.
                if (id.indexOf("_date") >= 0) {
                    if (id.endsWith("_date")) {
                        // Removes the suffix to get the folder, so "P_date" becomes "P".
                        String realId = id.substring(0, id.length() - "_date".length());
                        // pages of 15 items
                        int date_pageIndex =
                                (Integer.valueOf(startStr) + 1) / 15;
                        // Uses the 15-item date page index rather than the 30-item pageIndex.
                        cloudService.getDates(realId, date_pageIndex, new Callback() {
                            @Override
                            public void onSuccess(final Object result) {

                                MetadataList list = (MetadataList) result;
                                if (host != null) {
                                    String[] s = new String[1];
                                    s[0] = packDatesToJson(id, ticket, list);
                                    host.CallJSFunction(callbackName, s);
                                }
                            }

                            @Override
                            public void onError(final Object error) {
                                answerFailure(ticket, callbackName);
                            }
                        });
                        return;
                    } else {
                        // Date container ids are "P_date" + sep + date title, so part[0] is
                        // "P_date" and part[1] is the date. Both default to empty strings when
                        // missing.
                        String[] part = id.split(idSeparator);
                        String handleId = part.length > 0 ? part[0] : "";
                        String date = part.length > 1 ? part[1] : "";
                        String path = "";
                        // handleId ends with _date, so strip the _date part
                        if (handleId.length() > 0) {
                            // The length check keeps substring from getting a negative end when
                            // part[0] is empty.
                            path = handleId.substring(0, handleId.length()
                                    - "_date".length());
                        }

                        // Files for one date are requested in ascending order and paged by the
                        // 30-item pageIndex.
                        cloudService.getFilesForDate(path, date, CloudDatabase.SortOrder.ASC,
                                pageIndex, new Callback() {
                                    @Override
                                    public void onSuccess(final Object result) {

                                        MediaItemList list = (MediaItemList) result;
                                        if (host != null) {
                                            String[] s = new String[1];
                                            s[0] = packFilesToJson(id, ticket, list);
                                            host.CallJSFunction(callbackName, s);
                                        }
                                    }

                                    @Override
                                    public void onError(final Object error) {
                                        answerFailure(ticket, callbackName);
                                    }
                                });
                    }
                } else {

                    // Plain file listings pass count and start straight to getFiles instead of a
                    // page index. A non-numeric countStr throws NumberFormatException here.
                    cloudService.getFiles(id, Integer.valueOf(countStr), Integer.valueOf(startStr),
                            new Callback() {
                                @Override
                                public void onSuccess(final Object result) {

                                    MediaItemList list = (MediaItemList) result;
                                    if (host != null) {
                                        String[] s = new String[1];
                                        s[0] = packFilesToJson(id, ticket, list);
                                        host.CallJSFunction(callbackName, s);
                                    }
                                }

                                @Override
                                public void onError(final Object error) {
                                    answerFailure(ticket, callbackName);
                                }
                            });
                }
                // Returning here leaves the folder request below only for ids that split into
                // exactly three parts.
                return;
            }

            // Folder pages are 15 items, so the first-page check below uses folder_pageIndex.
            int folder_pageIndex = (Integer.valueOf(startStr) + 1) / 15;
            // get folders
            cloudService.getFolders(id, folder_pageIndex, new Callback() {
                @Override
                public void onSuccess(final Object result) {

                    MediaItemList list = (MediaItemList) result;
                    if (host != null) {
                        if (folder_pageIndex == 0) {
                            // Only when the browsed id is the Photo or Video type directory
                            // (ignoring case) and totalSize is positive is the first listed folder
                            // checked. If its path equals that type's upload path, its title
                            // becomes the localized mobile_upload string. Later pages and other
                            // folders keep their stored titles.
                            int totalSize = list.getInt("totalSize");
                            if (totalSize > 0
                                    && (PathUtils.getTypeDirectory(MediaType.Photo)
                                            .equalsIgnoreCase(id)
                                    || PathUtils.getTypeDirectory(MediaType.Video)
                                            .equalsIgnoreCase(id))) {

                                // Only the first item of the page is compared with the upload
                                // paths.
                                MediaItem item = list.items.get(0);
                                if (PathUtils.getUploadPath(MediaType.Photo).equalsIgnoreCase(
                                        item.getString("path"))
                                        || PathUtils.getUploadPath(MediaType.Video)
                                                .equalsIgnoreCase(item.getString("path"))) {
                                    String name = App.getResourceString(R.string.mobile_upload);
                                    // Changes the item's metadata in place, so packFoldersToJson
                                    // picks up the new title.
                                    item.metadata.setTitle(name);
                                }

                            }
                        }

                        String[] s = new String[1];
                        s[0] = packFoldersToJson(id, ticket, list);
                        host.CallJSFunction(callbackName, s);
                    }
                }

                @Override
                public void onError(final Object error) {
                    answerFailure(ticket, callbackName);
                }
            });
        }
    }

    /** Answers a browse whose cloud request failed, so the page's callback still comes. */
    private void answerFailure(String ticket, String callbackName) {
        // The ticket is escaped with JSONObject.quote so the hand-built JSON stays valid. After
        // release host is null and nothing is sent.
        if (host != null) {
            host.CallJSFunction(callbackName, new String[] { "{\"errCode\":\"BROWSE_FAILED\",\"ticket\":"
                    + JSONObject.quote(ticket) + "}" });
        }
    }

    /**
     * Packs date groups as containers whose ids are id + idSeparator + the group's title; browse
     * later splits these back into folder and date. The envelope keys match the other browse
     * packers. On any exception the error is logged and the partly filled object is still
     * returned, so the page can get it without result or ticket.
     */
    private String packDatesToJson(String id, String ticket, MetadataList list) {
        JSONObject OBrowseResult = new JSONObject();

        JSONObject var;
        boolean bThumbnailUpdate = false;

        try {
            OBrowseResult.put("errCode", "BROWSE_OK");

            List<MediaMetadata> currentList = list.items;
            JSONArray result = new JSONArray();
            for (MediaMetadata itemCurrent : currentList) {
                var = new JSONObject();
                var.put("type", "container");
                // attributes
                JSONObject attributes = new JSONObject();
                attributes.put("id", id + idSeparator + itemCurrent.getString("title"));
                attributes.put("parentId", id);

                attributes.put("childCount", itemCurrent.getInt("childCount"));
                var.put("attributes", attributes);

                JSONObject metadata = new JSONObject();
                metadata.put("title", itemCurrent.getString("title"));

                String thumbURL = itemCurrent.getThumbnailUrl();
                if (!TextUtils.isEmpty(thumbURL)) {
                    metadata.put("mediaAbsFilePath", thumbURL);
                    metadata.put("albumArtURI", thumbURL);
                }
                metadata.put("upnpclass", "object.container");
                // res
                JSONArray res = new JSONArray();
                JSONObject res_item = new JSONObject();
                // Orientation goes into a one-element res array, as the string from
                // FileNames.orientationToString.
                res_item.put("orientation",
                        FileNames.orientationToString(itemCurrent.getInt("orientation")));
                res.put(res_item);
                metadata.put("res", res);

                var.put("metadata", metadata);
                result.put(var);
            }

            OBrowseResult.put("result", result);
            // numberReturned counts this page only, while totalMatches is the list's totalSize
            // across all pages. For example, 15 dates returned out of 40 give 15 and 40.
            OBrowseResult.put("numberReturned", currentList.size());
            OBrowseResult.put("totalMatches", list.getInt("totalSize"));
            OBrowseResult.put("updateId", 0);
            OBrowseResult.put("ticket", ticket);
            OBrowseResult.put("remainingCallbackCount", 0);
            // The timestamp is taken when packing, not when the request was made.
            OBrowseResult.put("timestamp", new java.util.Date().getTime());
            OBrowseResult.put("callerId", 0);
            OBrowseResult.put("bThumbnailUpdate", bThumbnailUpdate);
        } catch (Exception e) {
            Log.e(logTag, "packDatesToJSON failed", e);
        }
        return OBrowseResult.toString();
    }

    /**
     * Wraps each song from songToJson in the shared envelope. The output matches packFilesToJson;
     * only the log level on failure differs.
     */
    private String packSongsToJson(String id, String ticket, MediaItemList list) {
        JSONObject OBrowseResult = new JSONObject();
        boolean bThumbnailUpdate = false;
        try {
            OBrowseResult.put("errCode", "BROWSE_OK");
            List<MediaItem> currentList = list.items;
            JSONArray result = new JSONArray();
            for (MediaItem itemCurrent : currentList) {
                JSONObject item = songToJson(id, itemCurrent);
                result.put(item);
            }
            OBrowseResult.put("result", result);
            OBrowseResult.put("numberReturned", currentList.size());
            OBrowseResult.put("totalMatches", list.getInt("totalSize"));
            OBrowseResult.put("updateId", 0);
            OBrowseResult.put("ticket", ticket);
            OBrowseResult.put("remainingCallbackCount", 0);
            OBrowseResult.put("timestamp", new java.util.Date().getTime());
            OBrowseResult.put("callerId", 0);
            OBrowseResult.put("bThumbnailUpdate", bThumbnailUpdate);
        } catch (Exception e) {
            Log.e(logTag, "packSongsToJSON failed", e);
        }
        return OBrowseResult.toString();
    }

    /**
     * Album containers carry the album title and album artist. The id ends with a random int, so
     * two albums with the same title and artist still get distinct ids. browse reads back only the
     * album and artist parts.
     */
    private String packAlbumsToJson(String id, String ticket, MetadataList list) {
        JSONObject OBrowseResult = new JSONObject();
        boolean bThumbnailUpdate = false;
        try {
            OBrowseResult.put("errCode", "BROWSE_OK");
            List<MediaMetadata> currentList = list.items;
            JSONArray result = new JSONArray();
            for (MediaMetadata itemCurrent : currentList) {
                JSONObject item;
                item = new JSONObject();

                item.put("type", "container");

                JSONObject attributes = new JSONObject();
                // childCount comes from the grouped metadata. updateId, remainingCallbackCount and
                // callerId are fixed at 0 in every envelope here.
                attributes.put("childCount", itemCurrent.getInt("childCount"));
                attributes.put("id",
                        id + idSeparator + itemCurrent.getString("albumTitle") + idSeparator
                                + itemCurrent.getAlbumArtist() + idSeparator + random.nextInt());
                attributes.put("parentId", id);
                item.put("attributes", attributes);

                JSONObject metadata = new JSONObject();
                metadata.put("title", itemCurrent.getString("albumTitle"));
                metadata.put("artist", itemCurrent.getAlbumArtist());

                String thumbURL = itemCurrent.getThumbnailUrl();
                if (!TextUtils.isEmpty(thumbURL)) {
                    metadata.put("origAlbumArtURI", thumbURL);
                    metadata.put("albumArtURI", thumbURL);
                }
                metadata.put("upnpclass", "object.container");
                item.put("metadata", metadata);

                result.put(item);
            }

            OBrowseResult.put("result", result);
            OBrowseResult.put("numberReturned", currentList.size());
            OBrowseResult.put("totalMatches", list.getInt("totalSize"));
            OBrowseResult.put("updateId", 0);
            OBrowseResult.put("ticket", ticket);
            OBrowseResult.put("remainingCallbackCount", 0);
            OBrowseResult.put("timestamp", new java.util.Date().getTime());
            OBrowseResult.put("callerId", 0);

            OBrowseResult.put("bThumbnailUpdate", bThumbnailUpdate);
        } catch (Exception e) {
            Log.e(logTag, "packAlbumToJSON failed", e);
        }
        return OBrowseResult.toString();
    }

    /**
     * Artist containers use id + idSeparator + the artist name as their id and show that name as
     * both title and artist.
     */
    private String packArtistsToJson(String id, String ticket, MetadataList list) {
        JSONObject OBrowseResult = new JSONObject();

        boolean bThumbnailUpdate = false;

        try {
            OBrowseResult.put("errCode", "BROWSE_OK");
            List<MediaMetadata> currentList = list.items;
            JSONArray result = new JSONArray();

            for (MediaMetadata itemCurrent : currentList) {
                JSONObject item;
                item = new JSONObject();
                item.put("type", "container");

                JSONObject attributes = new JSONObject();
                attributes.put("childCount", itemCurrent.getInt("childCount"));
                attributes.put("id", id + idSeparator + itemCurrent.getString("artist"));
                attributes.put("parentId", id);
                item.put("attributes", attributes);

                JSONObject metadata = new JSONObject();
                metadata.put("title", itemCurrent.getString("artist"));
                metadata.put("artist", itemCurrent.getString("artist"));

                String thumbURL = itemCurrent.getThumbnailUrl();
                if (!TextUtils.isEmpty(thumbURL)) {
                    metadata.put("origAlbumArtURI", thumbURL);
                    metadata.put("albumArtURI", thumbURL);
                }
                metadata.put("upnpclass", "object.container");
                item.put("metadata", metadata);

                result.put(item);
            }
            OBrowseResult.put("result", result);
            OBrowseResult.put("numberReturned", currentList.size());
            OBrowseResult.put("totalMatches", list.getInt("totalSize"));
            OBrowseResult.put("updateId", 0);
            OBrowseResult.put("ticket", ticket);
            OBrowseResult.put("remainingCallbackCount", 0);
            OBrowseResult.put("timestamp", new java.util.Date().getTime());
            OBrowseResult.put("callerId", 0);
            OBrowseResult.put("bThumbnailUpdate", bThumbnailUpdate);
        } catch (Exception e) {
            Log.e(logTag, "packArtistToJSON failed", e);
        }
        return OBrowseResult.toString();
    }

    /**
     * Static because it needs neither idSeparator nor random: a folder's id is its own path, so
     * browsing into it goes through the path branches of browse. childCount, thumbnail and
     * orientation come from item.metadata, while path and revision come from the item.
     */
    private static String packFoldersToJson(String id, String ticket, MediaItemList list) {
        JSONObject OBrowseResult = new JSONObject();
        boolean bThumbnailUpdate = false;

        try {
            OBrowseResult.put("errCode", "BROWSE_OK");
            List<MediaItem> currentList = list.items;
            JSONArray result = new JSONArray();
            for (MediaItem itemCurrent : currentList) {
                JSONObject item;
                item = new JSONObject();
                item.put("type", "container");

                JSONObject attributes = new JSONObject();
                attributes.put("id", itemCurrent.getString("path"));
                attributes.put("parentId", id);
                attributes.put("childCount", itemCurrent.metadata.getInt("childCount"));
                item.put("attributes", attributes);

                JSONObject metadata = new JSONObject();
                metadata.put("title", itemCurrent.getTitle());

                String thumbURL = itemCurrent.metadata.getThumbnailUrl();
                if (!TextUtils.isEmpty(thumbURL)) {
                    metadata.put("origAlbumArtURI", thumbURL);
                    metadata.put("albumArtURI", thumbURL);
                }
                metadata.put("upnpclass", "object.container");
                // path and filePath both hold the folder path; containers have no URL of their
                // own.
                metadata.put("path", itemCurrent.getString("path"));
                metadata.put("filePath", itemCurrent.getString("path"));
                metadata.put("revision", itemCurrent.getInt("revision"));

                JSONArray res = new JSONArray();
                JSONObject res_item = new JSONObject();
                res_item.put("orientation", FileNames.orientationToString(itemCurrent.metadata.getInt("orientation")));
                res.put(res_item);
                metadata.put("res", res);

                item.put("metadata", metadata);

                result.put(item);
            }
            OBrowseResult.put("result", result);
            OBrowseResult.put("numberReturned", currentList.size());
            OBrowseResult.put("totalMatches", list.getInt("totalSize"));

            OBrowseResult.put("updateId", 0);
            OBrowseResult.put("ticket", ticket);
            OBrowseResult.put("remainingCallbackCount", 0);
            OBrowseResult.put("timestamp", new java.util.Date().getTime());
            OBrowseResult.put("callerId", 0);

            OBrowseResult.put("bThumbnailUpdate", bThumbnailUpdate);
        } catch (Exception e) {
            Log.e(logTag, "packFolersToJSON failed", e);
        }
        return OBrowseResult.toString();
    }

    /**
     * Files go through songToJson, which branches on media type, so photos and videos are packed
     * with their own upnp classes and fields.
     */
    private String packFilesToJson(String id, String ticket, MediaItemList itemList) {
        JSONObject OBrowseResult = new JSONObject();

        boolean bThumbnailUpdate = false;
        try {
            OBrowseResult.put("errCode", "BROWSE_OK");
            List<MediaItem> currentList = itemList.items;
            JSONArray result = new JSONArray();
            for (MediaItem item : currentList) {
                JSONObject json = songToJson(id, item);
                result.put(json);
            }
            OBrowseResult.put("result", result);
            OBrowseResult.put("numberReturned", currentList.size());
            OBrowseResult.put("totalMatches", itemList.getInt("totalSize"));

            OBrowseResult.put("updateId", 0);
            OBrowseResult.put("ticket", ticket);
            OBrowseResult.put("remainingCallbackCount", 0);
            OBrowseResult.put("timestamp", new java.util.Date().getTime());
            OBrowseResult.put("callerId", 0);

            OBrowseResult.put("bThumbnailUpdate", bThumbnailUpdate);
        } catch (Exception e) {
            Log.w(logTag, "packFilesToJSON failed", e);
        }
        return OBrowseResult.toString();
    }

    /**
     * Only video titles pass through FileNames.toDisplayName; other types keep their stored title.
     */
    private static String getDisplayTitle(MediaItem item) {
        if (MediaType.Video == item.getMediaType())
            return FileNames.toDisplayName(item.getTitle());
        else
            return item.getTitle();
    }

    /**
     * Builds one playable item: attributes with a fresh id, metadata chosen by media type, and a
     * res array whose first entry is the media itself and whose optional second entry is its
     * thumbnail.
     */
    private JSONObject songToJson(String id, MediaItem p) throws JSONException {
        MediaMetadata md = p.metadata;
        JSONObject var = new JSONObject();
        var.put("type", "item");

        JSONObject attributes = new JSONObject();
        // Parent id + "_" + a random int. The id is unique per call and is not parsed by browse,
        // so the same song packed twice gets two different ids.
        attributes.put("id", id + "_" + random.nextInt());
        attributes.put("parentId", id);
        var.put("attributes", attributes);

        JSONObject metadata = new JSONObject();

        metadata.put("title", getDisplayTitle(p));

        MediaType mediaType = p.getMediaType();
        // mediaType is set on the item object, not inside metadata.
        var.put("mediaType", mediaType.value);

        if (MediaType.Video == mediaType) {
            // Videos and photos use the last folder name of the parent id as their album.
            metadata.put("album", PathUtils.getLastFolderName(id));
            metadata.put("upnpclass", "object.item.videoItem");
        }

        else if (MediaType.Photo == mediaType) {
            metadata.put("album", PathUtils.getLastFolderName(id));
            metadata.put("upnpclass", "object.item.imageItem.photo");
        }

        else {
            // Any type other than Video and Photo is packed as a music track. The artist falls
            // back to the album artist when empty, and albumId is always -1.
            String artist = md.getString("artist");
            metadata.put("artist", TextUtils.isEmpty(artist) ? md.getAlbumArtist() : artist);
            metadata.put("album", md.getString("albumTitle"));
            metadata.put("genre", md.getString("genre"));
            metadata.put("albumId", -1);
            metadata.put("songTrackID", md.getInt("trackNumber"));
            metadata.put("upnpclass", "object.item.audioItem.musicTrack");
        }

        String thumbURL = p.metadata.getThumbnailUrl();

        if (!TextUtils.isEmpty(thumbURL)) {
            metadata.put("origAlbumArtURI", thumbURL);
            metadata.put("albumArtURI", thumbURL);
        } else if (MediaType.Photo == mediaType) {
            Log.i(logTag, "Photo doesn't have thumbnail, use itself as thumbnail instead.");
            metadata.put("origAlbumArtURI", p.getUrl());
            metadata.put("albumArtURI", p.getUrl());
        }

        metadata.put("path", p.getString("path"));
        metadata.put("filePath", p.getUrl());
        metadata.put("revision", p.getInt("revision"));

        JSONArray res = new JSONArray();

        JSONObject res_item = new JSONObject();
        res_item.put("url", p.getUrl());
        res_item.put("path", p.getString("path"));
        res_item.put("size", p.getLong("size"));
        res_item.put("orientation", FileNames.orientationToString(md.getInt("orientation")));
        // duration is written only for Video and Music with a positive length; dateTaken only for
        // Photo with a positive taken date. A zero or negative value leaves the key out.
        if (MediaType.Video == mediaType || MediaType.Music == mediaType) {
            long duration = md.getDurationMillis();
            if (duration > 0)
                res_item.put("duration", TimeUtils.formatDuration(duration));
        } else if (MediaType.Photo == mediaType) {
            long date = p.metadata.getTakenDateMillis();
            if (date > 0)
                res_item.put("dateTaken", TimeUtils.formatTimestamp(date));
        }
        String mimeType = p.getString("mimeType");
        // Without a MIME type, neither mimetype nor the DLNA protocolInfo is set.
        if (!TextUtils.isEmpty(mimeType)) {
            res_item.put("mimetype", mimeType);

            // DLNA protocol info
            res_item.put("protocolInfo", DlnaUtil.buildProtocolInfo(mimeType));
        }
        res.put(res_item);

        // A second res entry describes the thumbnail, always labelled as a JPEG thumbnail in
        // protocolInfo.
        if (!TextUtils.isEmpty(thumbURL)) {
            res_item = new JSONObject();
            res_item.put("url", thumbURL);
            res_item.put("path", p.metadata.getString("thumbPath"));
            res_item.put("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
            res.put(res_item);
        }

        metadata.put("res", res);

        var.put("metadata", metadata);
        return var;
    }

    /**
     * Playlists are packed with type item but upnpclass object.container, and their path is used
     * as the id. When the page browses such an id, browse routes it by its prefix.
     */
    private static String packPlaylistsToJson(String id, String ticket, MediaItemList list) {
        JSONObject OBrowseResult = new JSONObject();
        boolean bThumbnailUpdate = false;
        try {
            OBrowseResult.put("errCode", "BROWSE_OK");
            List<MediaItem> currentList = list.items;

            JSONArray result = new JSONArray();
            for (MediaItem itemCurrent : currentList) {
                JSONObject item;
                item = new JSONObject();
                item.put("type", "item");

                JSONObject attributes = new JSONObject();

                attributes.put("id", itemCurrent.getString("path"));
                attributes.put("parentId", id);
                attributes.put("childCount", itemCurrent.metadata.getInt("childCount"));
                item.put("attributes", attributes);

                JSONObject metadata = new JSONObject();

                metadata.put("title", itemCurrent.getTitle());

                String thumbURL = null;
                // Music playlists take thumbPath from the metadata as it is; other types use
                // getThumbnailUrl.
                if (itemCurrent.metadata.getPlaylistType() == PlaylistType.Music)
                    thumbURL = itemCurrent.metadata.getString("thumbPath");
                else
                    thumbURL = itemCurrent.metadata.getThumbnailUrl();
                if (!TextUtils.isEmpty(thumbURL)) {
                    metadata.put("origAlbumArtURI", thumbURL);
                    metadata.put("albumArtURI", thumbURL);
                }

                metadata.put("upnpclass", "object.container");

                metadata.put("path", itemCurrent.getString("path"));
                // filePath holds the playlist URL while path holds its stored path.
                metadata.put("filePath", itemCurrent.getUrl());
                metadata.put("revision", itemCurrent.getInt("revision"));

                item.put("metadata", metadata);

                result.put(item);
            }
            OBrowseResult.put("result", result);
            OBrowseResult.put("numberReturned", currentList.size());
            OBrowseResult.put("totalMatches", list.getInt("totalSize"));

            OBrowseResult.put("updateId", 0);
            OBrowseResult.put("ticket", ticket);
            OBrowseResult.put("remainingCallbackCount", 0);
            OBrowseResult.put("timestamp", new java.util.Date().getTime());
            OBrowseResult.put("callerId", 0);

            OBrowseResult.put("bThumbnailUpdate", bThumbnailUpdate);
        } catch (Exception e) {
            Log.e(logTag, "packPlaylistsToJSON failed", e);
        }
        return OBrowseResult.toString();
    }

    /**
     * Returns a bare JSON array, not the browse envelope. Each entry carries usn "cloud_device",
     * its position as index, and flat fields instead of attributes and metadata. The keys differ
     * from songToJson: upnpClass and resource rather than upnpclass and res. On an exception the
     * array holds the entries finished before it.
     */
    private static String packPlaylistFilesToJson(MediaItemList list) {
        JSONArray result = new JSONArray();
        try {
            List<MediaItem> mediaList = list.items;
            int size = mediaList.size();
            for (int i = 0; i < size; i++) {
                MediaItem item = mediaList.get(i);

                MediaMetadata md = item.metadata;
                JSONObject var = new JSONObject();
                var.put("usn", "cloud_device");
                var.put("title", item.getTitle());

                // index is the entry's position in the returned list, starting at 0.
                var.put("index", i);

                MediaType mediaType = item.getMediaType();
                var.put("mediaType", mediaType.value);

                if (MediaType.Video == mediaType) {
                    var.put("upnpClass", "object.item.videoItem");
                }

                else if (MediaType.Photo == mediaType) {
                    var.put("upnpClass", "object.item.imageItem.photo");
                }

                else {
                    // Same music fallback as songToJson, but without genre: the artist falls back
                    // to the album artist when empty.
                    String artist = md.getString("artist");
                    var.put("artist", TextUtils.isEmpty(artist) ? md.getAlbumArtist() : artist);
                    var.put("album", md.getString("albumTitle"));
                    var.put("albumId", -1);
                    var.put("songTrackID", md.getInt("trackNumber"));
                    var.put("upnpClass", "object.item.audioItem.musicTrack");
                }

                // Entries are leaves, so childCount is fixed at 0.
                var.put("childCount", 0);

                String thumbURL = item.metadata.getThumbnailUrl();
                if (!TextUtils.isEmpty(thumbURL)) {
                    var.put("origAlbumArtURI", thumbURL);
                    var.put("albumArtURI", thumbURL);
                } else if (MediaType.Photo == mediaType) {
                    var.put("origAlbumArtURI", item.getUrl());
                    var.put("albumArtURI", item.getUrl());
                }

                var.put("path", item.getString("path"));
                var.put("revision", item.getInt("revision"));

                JSONArray res = new JSONArray();

                JSONObject res_item = new JSONObject();
                res_item.put("url", item.getUrl());
                res_item.put("path", item.getString("path"));
                // Same rules as songToJson: a positive duration only for Video and Music, a
                // positive taken date only for Photo.
                if (MediaType.Video == mediaType || MediaType.Music == mediaType) {
                    long duration = md.getDurationMillis();
                    if (duration > 0)
                        res_item.put("duration", TimeUtils.formatDuration(duration));
                } else if (MediaType.Photo == mediaType) {
                    long date = item.metadata.getTakenDateMillis();
                    if (date > 0)
                        res_item.put("dateTaken", TimeUtils.formatTimestamp(date));
                }
                String mimeType = item.getString("mimeType");
                if (!TextUtils.isEmpty(mimeType)) {
                    res_item.put("mimetype", mimeType);
                    res_item.put("protocolInfo", DlnaUtil.buildProtocolInfo(mimeType));
                }
                res_item.put("size", item.getLong("size"));
                res.put(res_item);

                // The thumbnail res entry is added only when a thumbnail URL exists; the photo
                // fallback above sets album art only.
                if (!TextUtils.isEmpty(thumbURL)) {
                    res_item = new JSONObject();
                    res_item.put("url", thumbURL);
                    res_item.put("path", item.metadata.getString("thumbPath"));
                    res_item.put("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
                    res.put(res_item);
                }
                var.put("resource", res);

                result.put(var);
            }

        } catch (Exception e) {
            Log.e(logTag, "packPlaylistsFilesToJSON failed", e);
        }
        return result.toString();
    }

}
