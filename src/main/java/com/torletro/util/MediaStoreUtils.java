/*
 * Looks up rows of the external media-store files table through a ContentResolver, mapping between
 * ids, file paths, URIs and MIME types, and classifies MIME types into media-type constants. Each
 * query closes its cursor before returning. All but getDataPathById log SQLite and permission
 * failures and fall back to 0 or null rather than throw.
 */
package com.torletro.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class MediaStoreUtils {
    private static final String LOG_TAG = "q";

    /**
     * Shared base for every query here and for the substring match in isFilesUri.
     */
    public static final Uri EXTERNAL_FILES_URI = MediaStore.Files.getContentUri("external");

    /**
     * True only for content URIs whose authority is the media store's, compared
     * case-insensitively; null gives false.
     */
    public static boolean isMediaContentUri(Uri uri) {
        return (uri != null &&
                "content".equalsIgnoreCase(uri.getScheme()) &&
                MediaStore.AUTHORITY.equalsIgnoreCase(uri.getAuthority()));
    }

    /**
     * Returns 0 for null input, for URIs that are neither media content URIs nor file paths, when
     * the path cannot be canonicalised, when no row matches, and on query failure.
     */
    public static long getMediaId2(ContentResolver contentResolver, String uri2) {
        long mediaId = 0;
        if (uri2 == null)
            return mediaId;
        Uri uri = Uri.parse(uri2);
        // media content URIs end with the numeric id
        if (isMediaContentUri(uri))
            return FileNames.parseLong(uri.getLastPathSegment());
        // A bare absolute path such as "/sdcard/Music/a.mp3" parses to a scheme-less URI whose
        // getPath is the path itself, so it is handled like a file URI.
        if ("file".equalsIgnoreCase(uri.getScheme()) || uri2.startsWith("/")) {
            String canonicalPath;
            try {
                // Canonicalising resolves ".." and symbolic links, so the string compared against
                // the DATA column has one fixed form.
                canonicalPath = new File(uri.getPath()).getCanonicalPath();
            } catch (Exception e) {
                Log.w(LOG_TAG, "getMediaId() getCanonicalPath failed!! uri: " + uri2 + ", " + e);
                canonicalPath = null;
            }

            // A null resolver skips the query and leaves mediaId at 0.
            if (canonicalPath != null && contentResolver != null) {
                Cursor cursor = null;
                try {
                    final String selection = MediaStore.Files.FileColumns.DATA + " = ?";
                    cursor = contentResolver.query(
                            EXTERNAL_FILES_URI,
                            new String[] { BaseColumns._ID },
                            selection,
                            new String[] { canonicalPath },
                            null);
                    if (cursor != null && cursor.getCount() > 0) {
                        final int idIndex = cursor.getColumnIndex(BaseColumns._ID);
                        if (idIndex >= 0) {
                            // If several rows share the path, the first one returned wins.
                            cursor.moveToFirst();
                            mediaId = cursor.getLong(idIndex);
                        }
                    }
                } catch (SQLiteException e) {
                    Log.e(LOG_TAG, "getMediaId() query failed!! uri: " + uri2, e);
                } catch (SecurityException e) {
                    // The message is appended only when present, so the log line never ends in
                    // "null".
                    String errorMsg = e.getMessage();
                    Log.e(LOG_TAG, "getMediaId() query content failed!! uri:" + uri2 + (errorMsg != null ? ", " + errorMsg : ""));
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
        return mediaId;
    }

    /**
     * Returns the DATA path of the row with this id, or null when the cursor is null or empty;
     * unlike the other queries, exceptions from query are not caught here.
     */
    public static String getDataPathById(ContentResolver contentResolver, int id) {
        String data = null;
        String[] projection = new String[] {
                MediaStore.Files.FileColumns.DATA
        };
        String selection = MediaStore.Files.FileColumns._ID + "=?";
        String[] selectionArgs = new String[] {
                String.valueOf(id)
        };
        Cursor cursor = contentResolver.query(EXTERNAL_FILES_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                data = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            }
            cursor.close();
        }
        return data;
    }

    public static long getMaxId3(ContentResolver contentResolver) {
        long maxId = 0;
        Cursor cursor = null;
        try {
            // The aggregate in the projection makes the provider return a single row whose only
            // column is aliased max_id, which is read back by that name below.
            cursor = contentResolver.query(
                    EXTERNAL_FILES_URI,
                    new String[] {
                            "max(" + BaseColumns._ID + ") as max_id"
                    },
                    null, null, null);
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    // Early returns still pass through finally, so the cursor is closed on every
                    // path.
                    return maxId;
                }
                int maxIndex = cursor.getColumnIndex("max_id");
                if (maxIndex < 0) {
                    return maxId;
                }
                cursor.moveToFirst();
                maxId = cursor.getLong(maxIndex);
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "getMaxId() query failed!!", e);
        } catch (SecurityException e) {
            // A missing permission is logged only at debug level and yields 0.
            Log.d(LOG_TAG, "getMaxId() query failed!!");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return maxId;
    }

    /**
     * Queries the given URI itself for its MIME_TYPE column; null when an argument is null, no row
     * comes back, the column is absent, the stored value is SQL NULL, or the query fails.
     */
    public static String getMimeType2(ContentResolver contentResolver, Uri uri2) {
        String mimeType = null;
        if (contentResolver == null || uri2 == null) {
            Log.d(LOG_TAG, "getMimeType() null argument!");
            return mimeType;
        }
        Cursor cursor = null;
        try {
            String[] projection = new String[] {
                    MediaStore.Files.FileColumns.MIME_TYPE
            };
            cursor = contentResolver.query(
                    uri2,
                    projection,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                final int mimeTypeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                if (mimeTypeIndex >= 0) {
                    cursor.moveToFirst();
                    if (!cursor.isNull(mimeTypeIndex))
                        mimeType = cursor.getString(mimeTypeIndex);
                }
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "getMimeType() query failed!! uri: " + uri2, e);
        } catch (SecurityException e) {
            String errorMsg = e.getMessage();
            Log.e(LOG_TAG, "getMimeType() query content failed!! uri:" + uri2 + (errorMsg != null ? ", " + errorMsg : ""));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return mimeType;
    }

    public static boolean isFilesUri(Uri uri) {
        // Substring match, so an item URI that extends the files URI with an id also counts.
        return uri != null && uri.toString().contains(EXTERNAL_FILES_URI.toString());
    }

    public static int getMediaTypeFromMime(String mimeType2) {
        if (mimeType2 == null)
            return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        // Lower-casing makes the prefix test case-insensitive, e.g. "Audio/MPEG" maps to
        // MEDIA_TYPE_AUDIO; types outside image, audio and video map to MEDIA_TYPE_NONE.
        final String mimeType = mimeType2.toLowerCase();
        if (mimeType.startsWith("image/"))
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        if (mimeType.startsWith("audio/"))
            return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        if (mimeType.startsWith("video/"))
            return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    public static String getMediaTypeName(int mediaType) {
        switch (mediaType) {
        case MediaStore.Files.FileColumns.MEDIA_TYPE_NONE:
            return "none";
        case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
            return "audio";
        case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
            return "image";
        case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
            return "video";
        case MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST:
            return "playList";
        default:
            // Any value without a case is named by appending the number, e.g. 99 gives
            // "unknown99".
            return "unknown" + mediaType;
        }
    }
}
