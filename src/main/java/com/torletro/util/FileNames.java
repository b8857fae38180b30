/*
 * Gathers static helpers used across the app. They build and check file names, derive extensions
 * and MIME types, and parse numbers leniently, returning a fallback instead of throwing. Others
 * quote JSON strings, copy and count files, map storage roots to media-store ids, resolve file and
 * content URIs, and apply a few view settings. The only shared state is the main-page flag and the
 * extension table, which is filled once at class load and read by getMimeType and
 * filterExtensions.
 */
package com.torletro.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Small static helpers for file names, paths, storage roots, parsing and the web views.
 */
public final class FileNames {
    /**
     * These are the characters toValidFileName replaces and isValid rejects, except that isValid
     * lets '/' through.
     */
    private static final String INVALID_NAME_CHARS = "\\/:*?\"<>|";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * volatile so that a read on any thread sees the latest setEnabled value; it is false until
     * the first call.
     */
    private static volatile boolean mainPageRunning = false;

    private FileNames() {
    }

    // ---- names and hashes ----

    /** MD5 of the parts joined, as lower-case hex: a name that is safe for any file system. */
    public static String toFileName(String... parts) {
        // Null parts are skipped and no separator is added, so ("ab", "c") and ("a", "bc") give
        // the same name.
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (String part : parts) {
                if (part != null) {
                    sb.append(part);
                }
            }
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // MD5 gives 16 bytes, so the name is 32 hex characters.
            return toHexString(md.digest(sb.toString().getBytes("UTF-8")));
        } catch (Exception e) {
            // If the digest or UTF-8 is unavailable, the String hash in hex is used instead: at
            // most 8 characters, and collisions are far more likely.
            return Integer.toHexString(sb.toString().hashCode());
        }
    }

    public static String toHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The & 0x0f undoes the sign extension of >> on a negative byte. For 0xff, -1 >> 4 is
            // -1, masked to 15, which gives "ff".
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /** The name with every character a file system refuses replaced by '_'. */
    public static String toValidFileName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Each character maps to exactly one, so the length is kept: "a:b/c" becomes "a_b_c".
            sb.append(c < 0x20 || INVALID_NAME_CHARS.indexOf(c) >= 0 ? '_' : c);
        }
        return sb.toString();
    }

    /** A stored name is usable when it is not blank and holds no character a file name refuses. */
    public static boolean isValid(String name) {
        if (isBlank(name)) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Unlike toValidFileName, this lets '/' through, so "music/a.mp3" passes while "a?b"
            // fails.
            if (c < 0x20 || (c != '/' && INVALID_NAME_CHARS.indexOf(c) >= 0)) {
                return false;
            }
        }
        return true;
    }

    /** The last path segment ("" for a null or empty path). */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        // A trailing slash gives "": "a/b/" has nothing after its last slash, while "a/b/c.mp3"
        // gives "c.mp3".
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /** The extension after the last dot of the file name, without the dot ("" if none). */
    public static String getExtension(String path) {
        // Only the last segment is searched, so a dot in a folder name is ignored: "dir.v2/file"
        // gives "" and "x.tar.gz" gives "gz".
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /** A title shown for a media file: its name without the extension. */
    public static String toDisplayName(String title) {
        if (title == null) {
            return "";
        }
        int dot = title.lastIndexOf('.');
        // dot > 0 keeps a name whose only dot comes first, so ".nomedia" stays whole while
        // "song.mp3" gives "song". The text is not cut at slashes.
        return dot > 0 ? title.substring(0, dot) : title;
    }

    public static String getMimeType(String path) {
        String ext = getExtension(path).toLowerCase(Locale.US);
        if (ext.length() == 0) {
            return null;
        }
        // Three sources are tried in turn: the platform map, the JDK guess from a made-up name
        // with the same extension, then MEDIA_TYPES. The result is null when all three miss.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null) {
            type = URLConnection.guessContentTypeFromName("a." + ext);
        }
        if (type == null) {
            type = MEDIA_TYPES.get(ext);
        }
        return type;
    }

    private static final Map<String, String> MEDIA_TYPES = new LinkedHashMap<String, String>();
    static {
        String[] pairs = {"mp4", "video/mp4", "m4v", "video/mp4", "mkv", "video/x-matroska", "avi", "video/avi",
                "3gp", "video/3gpp", "webm", "video/webm", "wmv", "video/x-ms-wmv", "mov", "video/quicktime",
                "ts", "video/mp2ts", "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "flac", "audio/flac",
                "ogg", "audio/ogg", "wav", "audio/x-wav", "wma", "audio/x-ms-wma", "jpg", "image/jpeg",
                "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "bmp", "image/bmp", "webp", "image/webp"};
        // The array is read as extension/type pairs, so it must have an even length or the last i
        // + 1 is out of range.
        for (int i = 0; i < pairs.length; i += 2) {
            MEDIA_TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * Extension LIKE patterns ("%.ext") for a media store query of one media type (the media
     * store's MEDIA_TYPE: 2 audio, 3 video): blank entries, repeats and extensions known to be of
     * another kind are dropped, so the list can be trimmed again before every query.
     */
    public static String[] filterExtensions(int mediaType, String[] patterns) {
        if (patterns == null) {
            return new String[0];
        }
        // Any other mediaType gives null, which turns off the kind check, so only blanks and
        // repeats are dropped.
        String kind = mediaType == 2 ? "audio/" : mediaType == 3 ? "video/" : null;
        List<String> kept = new ArrayList<String>();
        for (String p : patterns) {
            if (isBlank(p)) {
                continue;
            }
            String pattern = p.trim().toLowerCase(Locale.US);
            // " %.MP3" becomes "%.mp3", whose extension maps to audio/mpeg, so it is dropped for
            // mediaType 3 and kept for 2. An extension not in the table is kept unless it repeats.
            String known = MEDIA_TYPES.get(getExtension(pattern));
            if (kind != null && known != null && !known.startsWith(kind)) {
                continue;
            }
            // Repeats are found after trimming and lower-casing, so "%.MKV" and "%.mkv" leave one
            // entry; the order in which entries are first seen is kept.
            if (!kept.contains(pattern)) {
                kept.add(pattern);
            }
        }
        return kept.toArray(new String[kept.size()]);
    }

    // ---- text and numbers ----

    public static boolean isBlank(String s) {
        // Whitespace-only text counts as blank, though isNonEmpty calls it non-empty.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNonEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean isUrl(String path) {
        if (path == null) {
            return false;
        }
        String p = path.toLowerCase(Locale.US);
        return p.startsWith("http://") || p.startsWith("https://") || p.startsWith("http-cld://");
    }

    /** The number in the text, 0 when it is missing or not a number. */
    public static int parseInt(String s) {
        if (s == null) {
            return 0;
        }
        try {
            // The text is trimmed first, so " 42 " gives 42; "4.2" or a value beyond int range
            // gives 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long parseLong(String s) {
        return parseLongOrDefault(s, 0);
    }

    public static long parseLongOrDefault(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The leading whole number of a version text ("3" or "3.1" give 3), -1 when there is none. */
    public static int parseVersion(String version) {
        if (version == null) {
            return -1;
        }
        String v = version.trim();
        int end = 0;
        // Digits are read from the start: "3.1" stops at the dot and gives 3, while "v3" has none
        // and gives -1. A run too long for an int also gives -1.
        while (end < v.length() && Character.isDigit(v.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return -1;
        }
        try {
            return Integer.parseInt(v.substring(0, end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A numeric timestamp from metadata text; a fraction is dropped, anything else gives 0. */
    public static long parseTimestamp(String text) {
        if (text == null) {
            return 0;
        }
        try {
            // The text is parsed as a double and cut toward zero: "12.9" gives 12 and "1.5e3"
            // gives 1500.
            return (long) Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Appends the text as a quoted JSON/JavaScript string literal ("null" for null). */
    public static void appendQuoted(String text, StringBuilder sb) {
        if (text == null) {
            sb.append("null");
            return;
        }
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    // Line and paragraph separators end a JavaScript string, so they are escaped too.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /** The shared builder emptied, with room for at least capacity characters. */
    public static StringBuilder obtainBuilder(StringBuilder shared, int capacity) {
        if (shared == null) {
            // A null builder yields a new one of at least 16 characters, which the caller must
            // keep in order to reuse it. A given builder loses its old content.
            return new StringBuilder(Math.max(capacity, 16));
        }
        shared.setLength(0);
        shared.ensureCapacity(capacity);
        return shared;
    }

    /** A config flag (non-zero = shown) as a View visibility. */
    public static int toVisibility(int flag) {
        // Hidden views use GONE, so they take no layout space.
        return flag != 0 ? View.VISIBLE : View.GONE;
    }

    /** Any orientation in degrees brought to 0, 90, 180 or 270. */
    public static int toRotationAngle(int degrees) {
        // Brings any int, negatives included, into 0..359: -100 gives 260.
        int d = ((degrees % 360) + 360) % 360;
        // Rounds to the nearest quarter turn, half-way values up. 260 gives 305 / 90 = 3, so 270;
        // 44 gives 0 and 45 gives 90; 350 gives 360, which wraps to 0.
        return ((d + 45) / 90 * 90) % 360;
    }

    public static String orientationToString(int degrees) {
        return String.valueOf(toRotationAngle(degrees));
    }

    // ---- files ----

    public static boolean fileExists(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        // Folders and missing paths both give 0, so 0 cannot tell an empty file from no file.
        return file.isFile() ? file.length() : 0;
    }

    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            // Only IOException is swallowed; other exceptions still propagate.
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    public static boolean copyFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            // The target is overwritten, not appended. Any IOException gives false, and both
            // streams are closed either way.
            out = new FileOutputStream(to);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** The number of plain, visible files directly in the folder. */
    public static int countFiles(String folderPath) {
        if (folderPath == null) {
            return 0;
        }
        // listFiles returns null for a missing path or a non-folder, which counts as 0. Subfolders
        // and hidden files are not counted, and there is no recursion.
        File[] files = new File(folderPath).listFiles();
        int count = 0;
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && !f.isHidden()) {
                    count++;
                }
            }
        }
        return count;
    }

    // ---- storage ----

    public static String getStoragePath(Context context) {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** The app's cache folder (external when mounted), or null. */
    public static String getCacheDir(Context context) {
        // The external cache is preferred, with the internal one used when it is unavailable.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir == null ? null : dir.getAbsolutePath();
    }

    /**
     * The storage roots, path to the media store's storage id: 0x00010001 for the primary storage,
     * then 0x00020001, 0x00030001 and so on.
     */
    public static Map<String, Integer> getStorageIdMap(Context context) {
        Map<String, Integer> roots = new LinkedHashMap<String, Integer>();
        // The primary root goes in first so that it holds 0x00010001; LinkedHashMap keeps this
        // insertion order.
        roots.put(Environment.getExternalStorageDirectory().getPath(), 0x00010001);
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                // A null entry marks a volume that is not available, and it is skipped.
                if (dir == null) {
                    continue;
                }
                String path = dir.getPath();
                int cut = path.indexOf("/Android/data/");
                // An app folder such as <root>/Android/data/<package>/files is cut back to <root>;
                // a path without that part is used whole.
                String root = cut > 0 ? path.substring(0, cut) : path;
                // A root that is already present, such as the primary one when its cut path
                // matches, is not given a second id.
                if (!roots.containsKey(root)) {
                    // The next id comes from the current count: with one root present, (2 << 16) +
                    // 1 = 0x00020001, then 0x00030001.
                    roots.put(root, ((roots.size() + 1) << 16) + 1);
                }
            }
        }
        return roots;
    }

    /** The id of a storage root, 0 when the path is no root. */
    public static Integer getStorageId(Context context, String mountPoint) {
        // The map is rebuilt on each call, and the path must match exactly, so a subfolder of a
        // root gives 0.
        Integer id = getStorageIdMap(context).get(mountPoint);
        return id == null ? 0 : id;
    }

    /** The name of a storage root given by its id: "Internal storage" or the volume's folder name. */
    public static String getRootFolderName(Context context, int id) {
        for (Map.Entry<String, Integer> e : getStorageIdMap(context).entrySet()) {
            if (e.getValue() == id) {
                // The primary id gets a fixed label and other roots use their last path segment;
                // an unknown id falls through to "".
                return id == 0x00010001 ? "Internal storage" : getFileName(e.getKey());
            }
        }
        return "";
    }

    /** A file path for a file: or content: URI (a plain path stays as it is); null if unknown. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            // No scheme means a bare path, which is returned as given.
            return uri.toString();
        }
        if ("file".equals(scheme)) {
            return uri.getPath();
        }
        if ("content".equals(scheme)) {
            Cursor cursor = null;
            try {
                // Reads the media store's DATA column. A provider without that column throws,
                // which is caught and gives null.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                // not a media store URI
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
        // Any other scheme gives only the URI's path part.
        return uri.getPath();
    }

    /** A content: URI resolved to a file: URI; any other URI as it is. */
    public static String getFilePath(Context context, Uri uri) {
        // uri must not be null, since its scheme is read before any check. A content URI that
        // cannot be resolved is returned unchanged.
        if ("content".equals(uri.getScheme())) {
            String path = getPathFromUri(context, uri);
            if (path != null) {
                return Uri.fromFile(new File(path)).toString();
            }
        }
        return uri.toString();
    }

    /** The size of a local file, a resume point's key part; 0 for a stream or a missing file. */
    public static long idFromPath(String path) {
        if (path == null || isUrl(path)) {
            return 0;
        }
        return getFileSize(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    // ---- screen, web view, app state ----

    public static Point getRealDisplaySize(Display display) {
        Point size = new Point();
        // getRealSize gives the full display, including areas the system bars cover.
        display.getRealSize(size);
        return size;
    }

    public static void configureWebSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setSupportZoom(false);
    }

    /** MainPage records here whether it is alive (true in onCreate, false in onDestroy). */
    public static void setEnabled(Context context, boolean running) {
        mainPageRunning = running;
    }

    public static boolean isMainPageRunning(Context context) {
        return mainPageRunning;
    }
}
