/*
 * Builds SQL LIKE selections on the image file path and runs them on the external media store,
 * returning images newest first in an insertion-ordered set. Each query puts its own
 * CancellationSignal in a shared static field, so cancel() from another thread stops whichever
 * query is current. A cancelled query returns the items read so far instead of throwing.
 */
package com.torletro.face.service;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.provider.MediaStore;

import java.io.File;
import java.util.LinkedHashSet;

/**
 * Image queries of the face scan, newest first. cancel() stops the query that is running.
 */
final class MediaQuery {
    private static final String[] PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.MIME_TYPE};
    private static final String LIKE = MediaStore.Images.Media.DATA + " LIKE ? ESCAPE '\\'";
    private static final String NOT_LIKE = MediaStore.Images.Media.DATA + " NOT LIKE ? ESCAPE '\\'";

    /**
     * Signal of the most recent query only; volatile so a cancel() on another thread sees the
     * latest one.
     */
    private static volatile CancellationSignal signal;

    /** Images under folder but not under dcim. */
    static LinkedHashSet<MediaItem> queryImagesInFolder(ContentResolver resolver, String folder, String dcim) {
        // Example: folder /sdcard/ and dcim /sdcard/DCIM give the arguments /sdcard/% and
        // /sdcard/DCIM/%, that is, everything under /sdcard/ except the DCIM tree.
        return query(resolver, LIKE + " AND " + NOT_LIKE, new String[]{under(folder), under(dcim)});
    }

    static LinkedHashSet<MediaItem> queryImagesUnder(ContentResolver resolver, String dir) {
        return query(resolver, LIKE, new String[]{under(dir)});
    }

    static LinkedHashSet<MediaItem> queryImagesExcluding(ContentResolver resolver, String dir) {
        return query(resolver, NOT_LIKE, new String[]{under(dir)});
    }

    static void cancel() {
        CancellationSignal s = signal;
        if (s != null) {
            s.cancel();
        }
    }

    // LIKE pattern of every path below dir, with the pattern's own characters escaped.
    private static String under(String dir) {
        // The added separator keeps /a/photo from matching /a/photos/x.jpg. Backslash is escaped
        // first so the escapes added for % and _ are not doubled; /a/my_dir becomes /a/my\_dir/%.
        String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
        return prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }

    private static LinkedHashSet<MediaItem> query(ContentResolver resolver, String selection, String[] args) {
        LinkedHashSet<MediaItem> items = new LinkedHashSet<>();
        CancellationSignal s = new CancellationSignal();
        signal = s;
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, selection, args,
                    MediaStore.Images.Media.DATE_ADDED + " DESC", s);
            // The loop also checks the signal between rows, so reading stops at the next row after
            // cancel(). Rows with no path are skipped, and the set ignores a repeated path.
            while (cursor != null && cursor.moveToNext() && !s.isCanceled()) {
                MediaItem item = new MediaItem();
                item.filePath = cursor.getString(0);
                item.width = cursor.getInt(1);
                item.height = cursor.getInt(2);
                item.mimeType = cursor.getString(3);
                if (item.filePath != null) {
                    items.add(item);
                }
            }
        } catch (OperationCanceledException e) {
            // cancelled: keep what was read
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Cleared only if no newer query has replaced it, so a query that ends late never
            // wipes the signal of one that started after it.
            if (signal == s) {
                signal = null;
            }
        }
        return items;
    }
}
