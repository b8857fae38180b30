/*
 * Fills a ContentValues with metadata for a media file path. parse first hands the path to the
 * native parseByFFmpeg, which writes what it finds into the same ContentValues. It then derives a
 * MIME type and a media type from the lowercased file extension and puts them under "mime_type"
 * and "media_type", replacing any value already under those keys. The extension tables are two
 * static maps filled once by registerFileTypes during class initialization, right after the native
 * libraries load; the public lookups only read them afterwards. An unknown extension gives "" and
 * 0, which parse treats as nothing to store.
 */
package com.torletro.media;

import android.content.ContentValues;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

/**
 * Holds only static members; every method works on the shared extension maps or on the
 * ContentValues passed in.
 */
public final class CLMediaInfo {

    private static final String TAG = "CLMediaInfo";
    
    /**
     * Key names used in the ContentValues for the extension-derived results.
     */
    private static final String MIME_TYPE = "mime_type";
    private static final String MEDIA_TYPE = "media_type";

    /**
     * The two values stored under media_type; 0 is kept for an unknown extension and is never
     * stored.
     */
    private static final int MEDIA_TYPE_AUDIO = 2;
    private static final int MEDIA_TYPE_VIDEO = 3;

    /**
     * Extensions registered with an empty MIME string are absent from this map but still present
     * in extToMediaMap.
     */
    private static final HashMap<String, String>  extToMimeMap = new HashMap<String, String>();
    private static final HashMap<String, Integer> extToMediaMap = new HashMap<String, Integer>();

    static {
        // Loading happens on first use of the class; if any library fails to load, class
        // initialization fails and no method here can run.
        System.loadLibrary("fribidi");
        System.loadLibrary("av");
        System.loadLibrary("clmf_jni");
        // Runs after the loads so the maps are complete before any public method is reachable.
        registerFileTypes();
    }
    
    /**
     * Convenience form that collects the results into a new ContentValues and returns it.
     */
    public static ContentValues parse(String path) {
        final ContentValues values = new ContentValues();
        parse(path, values);
		return values;
	}

    /**
     * A null path is passed to the native step inside the try, but the extension lookup after it
     * throws NullPointerException.
     */
    public static void parse(String path, ContentValues values) {
        Log.d(TAG, "path for parsing: " + path);
        // Start of the timing logged at the end; it covers the native step and the extension
        // lookups.
        long startTime = System.nanoTime();

        // Parse media metadata by FFmpeg and put all of them into the values.
        try { parseByFFmpeg(path, values); } catch (Exception e) {}

        // Parse mime type and media type with file extension.
        final String ext = getExtFromPath(path);
        // Any exception from the native step has already been swallowed above, so the extension
        // lookup runs even when native parsing fails.
        Log.d(TAG, "ext: " + ext);
        // For "/sdcard/Music/Song.MP3" the extension is "mp3", which gives "audio/mpeg" here and 2
        // on the next line.
        final String mime = getMimeTypeFromExt(ext);
        final int media = getMediaTypeFromExt(ext);

        // Put mime type and media type into the values.
        if (!mime.isEmpty()) {
            // Empty means the extension is unknown or registered without a MIME type, as "dff" is;
            // nothing is stored then.
            values.put(MIME_TYPE, mime);
            Log.d(TAG, "mime_type: " + mime);
        }
        // Unknown extensions give 0, so only registered audio or video extensions reach the put.
        if (media > 0) {
            values.put(MEDIA_TYPE, media);
            Log.d(TAG, "media_type: " + media);
        }

        // Nanoseconds divided by 1,000,000 give whole milliseconds, truncated: 2,500,000 ns logs
        // as 2 ms.
        long useTime = (System.nanoTime() - startTime) / 1000000;
        Log.d(TAG, "parsing use " + useTime + " ms");
    }

    /**
     * Uses the same extension rules as parse, so the result matches what parse would store for
     * this path, or "" when it stores nothing.
     */
    public static String getMimeTypeFromPath(String path) {
        String ext = getExtFromPath(path);
        return getMimeTypeFromExt(ext);
    }

    /**
     * Expects the extension already lowercased and without its dot; "MP3" or ".mp3" are not found
     * and give "".
     */
    public static String getMimeTypeFromExt(String ext) {
        return extToMimeMap.containsKey(ext) ? extToMimeMap.get(ext) : "";
    }

    /**
     * Returns 0 when the path has no extension or an unregistered one.
     */
    public static int getMediaTypeFromPath(String path) {
        String ext = getExtFromPath(path);
        return getMediaTypeFromExt(ext);
    }

    public static int getMediaTypeFromExt(String ext) {
        // The stored Integer is unboxed; containsKey guarantees get does not return null here.
        return extToMediaMap.containsKey(ext) ? extToMediaMap.get(ext) : 0;
    }

    /**
     * Implemented in the clmf_jni library loaded in the static block; it adds entries to the given
     * values rather than returning them.
     */
    private static native void parseByFFmpeg(String path, ContentValues values);

    /**
     * Returns "" when there is no usable extension; both lookup maps then miss and give "" and 0.
     */
    private static String getExtFromPath(String path) {
	    String ext = "";
		// lastIndexOf takes the last dot, so "clip.final.mp4" gives "mp4".
		int dotIndex = path.lastIndexOf('.');
	    // A dot at index 0, as in ".mp3", is not treated as an extension, and a missing dot gives
	    // -1; both leave ext empty.
	    if (dotIndex > 0) {
	        // Locale.ROOT keeps lowercasing independent of the device locale, so "AVI" always
	        // becomes "avi" to match the lowercase keys.
	        ext = path.substring(dotIndex + 1).toLowerCase(Locale.ROOT);
	    }
        return ext;
    }

    /**
     * A later call with the same extension replaces the earlier entry in each map.
     */
    private static void addFileType(String ext, String mime, int media) {
        // Skipping empty MIME strings is what makes getMimeTypeFromExt return "" for those
        // extensions through its containsKey check.
        if (!mime.isEmpty())
        	extToMimeMap.put(ext, mime);

        // Every registered extension gets a media type, including those without a MIME type.
        extToMediaMap.put(ext, media);
    }

    /**
     * Called once from the static initializer; the maps are not written anywhere else.
     */
    private static void registerFileTypes() {
        // Audio files.
        addFileType("aa", "audio/audible", MEDIA_TYPE_AUDIO);
        // Audio entries all map to MEDIA_TYPE_AUDIO, so parse stores media_type 2 for them.
        addFileType("aac", "audio/aac", MEDIA_TYPE_AUDIO);
        addFileType("aax", "audio/vnd.audible.aax", MEDIA_TYPE_AUDIO);
        addFileType("ac3", "audio/ac3", MEDIA_TYPE_AUDIO);
        addFileType("adp", "audio/adpcm", MEDIA_TYPE_AUDIO);
        addFileType("adt", "audio/vnd.dlna.adts", MEDIA_TYPE_AUDIO);
        addFileType("adts", "audio/aac", MEDIA_TYPE_AUDIO);
        addFileType("aif", "audio/x-aiff", MEDIA_TYPE_AUDIO);
        addFileType("aifc", "audio/x-aiff", MEDIA_TYPE_AUDIO);
        addFileType("aiff", "audio/x-aiff", MEDIA_TYPE_AUDIO);
        addFileType("amr", "audio/amr", MEDIA_TYPE_AUDIO);
        addFileType("ape", "audio/x-monkeys-audio", MEDIA_TYPE_AUDIO);
        addFileType("au", "audio/basic", MEDIA_TYPE_AUDIO);
        addFileType("awb", "audio/amr-wb", MEDIA_TYPE_AUDIO);
        addFileType("caf", "audio/x-caf", MEDIA_TYPE_AUDIO);
        addFileType("cdda", "audio/x-aiff", MEDIA_TYPE_AUDIO);
        addFileType("dra", "audio/vnd.dra", MEDIA_TYPE_AUDIO);
        // Registered with no MIME type: parse stores only media_type for "dff" and "dsf".
        addFileType("dff", "", MEDIA_TYPE_AUDIO);
        addFileType("dsf", "", MEDIA_TYPE_AUDIO);
        addFileType("dts", "audio/vnd.dts", MEDIA_TYPE_AUDIO);
        addFileType("dtshd", "audio/vnd.dts.hd", MEDIA_TYPE_AUDIO);
        addFileType("ecelp4800", "audio/vnd.nuera.ecelp4800", MEDIA_TYPE_AUDIO);
        addFileType("ecelp7470", "audio/vnd.nuera.ecelp7470", MEDIA_TYPE_AUDIO);
        addFileType("ecelp9600", "audio/vnd.nuera.ecelp9600", MEDIA_TYPE_AUDIO);
        addFileType("eol", "audio/vnd.digital-winds", MEDIA_TYPE_AUDIO);
        addFileType("flac", "audio/flac", MEDIA_TYPE_AUDIO);
        addFileType("funk", "audio/make", MEDIA_TYPE_AUDIO);
        addFileType("gsd", "audio/x-gsm", MEDIA_TYPE_AUDIO);
        addFileType("gsm", "audio/x-gsm", MEDIA_TYPE_AUDIO);
        addFileType("imy", "audio/imelody", MEDIA_TYPE_AUDIO);
        addFileType("it", "audio/it", MEDIA_TYPE_AUDIO);
        addFileType("jam", "audio/x-jam", MEDIA_TYPE_AUDIO);
        addFileType("kar", "audio/midi", MEDIA_TYPE_AUDIO);
        addFileType("la", "audio/x-nspaudio", MEDIA_TYPE_AUDIO);
        addFileType("lam", "audio/x-liveaudio", MEDIA_TYPE_AUDIO);
        addFileType("lma", "audio/x-nspaudio", MEDIA_TYPE_AUDIO);
        addFileType("lvp", "audio/vnd.lucent.voice", MEDIA_TYPE_AUDIO);
        addFileType("m2a", "audio/mpeg", MEDIA_TYPE_AUDIO);
        addFileType("m3u", "audio/x-mpegurl", MEDIA_TYPE_AUDIO);
        addFileType("m3u8", "audio/x-mpegurl", MEDIA_TYPE_AUDIO);
        addFileType("m4a", "audio/mp4", MEDIA_TYPE_AUDIO);
        addFileType("m4b", "audio/mp4", MEDIA_TYPE_AUDIO);
        addFileType("m4p", "audio/mp4", MEDIA_TYPE_AUDIO);
        addFileType("m4r", "audio/mp4", MEDIA_TYPE_AUDIO);
        addFileType("mid", "audio/midi", MEDIA_TYPE_AUDIO);
        addFileType("midi", "audio/midi", MEDIA_TYPE_AUDIO);
        addFileType("mka", "audio/x-matroska", MEDIA_TYPE_AUDIO);
        addFileType("mp2", "audio/mpeg", MEDIA_TYPE_AUDIO);
        addFileType("mp3", "audio/mpeg", MEDIA_TYPE_AUDIO);
        addFileType("mp4a", "audio/mp4", MEDIA_TYPE_AUDIO);
        addFileType("mpa", "audio/mpeg", MEDIA_TYPE_AUDIO);
        addFileType("mpga", "audio/mpeg", MEDIA_TYPE_AUDIO);
        addFileType("mxmf", "audio/midi", MEDIA_TYPE_AUDIO);
        addFileType("my", "audio/make", MEDIA_TYPE_AUDIO);
        addFileType("ogg", "audio/ogg", MEDIA_TYPE_AUDIO);
        addFileType("oga", "audio/ogg", MEDIA_TYPE_AUDIO);
        addFileType("ota", "audio/midi", MEDIA_TYPE_AUDIO);
        addFileType("pfunk", "audio/make", MEDIA_TYPE_AUDIO);
        addFileType("pls", "audio/x-scpls", MEDIA_TYPE_AUDIO);
        addFileType("pya", "audio/vnd.ms-playready.media.pya", MEDIA_TYPE_AUDIO);
        addFileType("qcp", "audio/vnd.qcelp", MEDIA_TYPE_AUDIO);
        addFileType("ra", "audio/x-pn-realaudio", MEDIA_TYPE_AUDIO);
        addFileType("ram", "audio/x-pn-realaudio", MEDIA_TYPE_AUDIO);
        addFileType("rip", "audio/vnd.rip", MEDIA_TYPE_AUDIO);
        addFileType("rmi", "audio/midi", MEDIA_TYPE_AUDIO);
        addFileType("rmm", "audio/x-pn-realaudio", MEDIA_TYPE_AUDIO);
        addFileType("rmp", "audio/x-pn-realaudio-plugin", MEDIA_TYPE_AUDIO);
        addFileType("rpm", "audio/x-pn-realaudio-plugin", MEDIA_TYPE_AUDIO);
        addFileType("rtttl", "audio/midi", MEDIA_TYPE_AUDIO);
        addFileType("rtx", "audio/midi", MEDIA_TYPE_AUDIO);
        addFileType("s3m", "audio/s3m", MEDIA_TYPE_AUDIO);
        addFileType("ad2", "audio/x-sd2", MEDIA_TYPE_AUDIO);
        addFileType("sid", "audio/x-psid", MEDIA_TYPE_AUDIO);
        addFileType("smd", "audio/x-smd", MEDIA_TYPE_AUDIO);
        addFileType("smf", "audio/sp-midi", MEDIA_TYPE_AUDIO);
        addFileType("smx", "audio/x-smd", MEDIA_TYPE_AUDIO);
        addFileType("smz", "audio/x-smd", MEDIA_TYPE_AUDIO);
        addFileType("snd", "audio/basic", MEDIA_TYPE_AUDIO);
        addFileType("tsi", "audio/tsp-audio", MEDIA_TYPE_AUDIO);
        addFileType("tsp", "audio/tsplayer", MEDIA_TYPE_AUDIO);
        addFileType("uva", "audio/vnd.dece.audio", MEDIA_TYPE_AUDIO);
        addFileType("voc", "audio/x-voc", MEDIA_TYPE_AUDIO);
        addFileType("vox", "audio/voxware", MEDIA_TYPE_AUDIO);
        addFileType("vqe", "audio/x-twinvq-plugin", MEDIA_TYPE_AUDIO);
        addFileType("vql", "audio/x-twinvq-plugin", MEDIA_TYPE_AUDIO);
        addFileType("vqf", "audio/x-twinvq", MEDIA_TYPE_AUDIO);
        addFileType("wav", "audio/x-wav", MEDIA_TYPE_AUDIO);
        addFileType("wave", "audio/x-wav", MEDIA_TYPE_AUDIO);
        addFileType("wax", "audio/x-ms-wax", MEDIA_TYPE_AUDIO);
        addFileType("weba", "audio/webm", MEDIA_TYPE_AUDIO);
        addFileType("wma", "audio/x-ms-wma", MEDIA_TYPE_AUDIO);
        addFileType("xm", "audio/xm", MEDIA_TYPE_AUDIO);
        addFileType("xmf", "audio/midi", MEDIA_TYPE_AUDIO);
        // Video files.
        addFileType("264", "", MEDIA_TYPE_VIDEO);
        // Raw stream extensions like "264" and "265" have no MIME type here, so only media_type 3
        // is stored for them.
        addFileType("265", "", MEDIA_TYPE_VIDEO);
        addFileType("26l", "", MEDIA_TYPE_VIDEO);
        addFileType("3g2", "video/3gpp2", MEDIA_TYPE_VIDEO);
        addFileType("3gp", "video/3gpp", MEDIA_TYPE_VIDEO);
        addFileType("3gp2", "video/3gpp2", MEDIA_TYPE_VIDEO);
        addFileType("3gpp", "video/3gpp", MEDIA_TYPE_VIDEO);
        addFileType("3gpp2", "video/3gpp2", MEDIA_TYPE_VIDEO);
        addFileType("afl", "video/animaflex", MEDIA_TYPE_VIDEO);
        addFileType("asf", "video/x-ms-asf", MEDIA_TYPE_VIDEO);
        addFileType("asr", "video/x-ms-asf", MEDIA_TYPE_VIDEO);
        addFileType("asx", "video/x-ms-asf", MEDIA_TYPE_VIDEO);
        addFileType("avc", "", MEDIA_TYPE_VIDEO);
        addFileType("avi", "video/avi", MEDIA_TYPE_VIDEO);
        addFileType("avs", "video/avs-video", MEDIA_TYPE_VIDEO);
        addFileType("dat", "", MEDIA_TYPE_VIDEO);
        addFileType("dif", "video/x-dv", MEDIA_TYPE_VIDEO);
        addFileType("div", "", MEDIA_TYPE_VIDEO);
        addFileType("divx", "", MEDIA_TYPE_VIDEO);
        addFileType("dl", "video/x-dl", MEDIA_TYPE_VIDEO);
        addFileType("dv", "video/x-dv", MEDIA_TYPE_VIDEO);
        // Keys may hold characters other than letters and digits; "dvr-ms" matches because
        // getExtFromPath keeps everything after the last dot.
        addFileType("dvr-ms", "", MEDIA_TYPE_VIDEO);
        addFileType("f4v", "video/x-f4v", MEDIA_TYPE_VIDEO);
        addFileType("fli", "video/x-fli", MEDIA_TYPE_VIDEO);
        addFileType("flv", "video/x-flv", MEDIA_TYPE_VIDEO);
        addFileType("fvt", "video/vnd.fvt", MEDIA_TYPE_VIDEO);
        addFileType("gl", "video/x-gl", MEDIA_TYPE_VIDEO);
        addFileType("h261", "", MEDIA_TYPE_VIDEO);
        addFileType("h263", "", MEDIA_TYPE_VIDEO);
        addFileType("h264", "", MEDIA_TYPE_VIDEO);
        addFileType("h265", "", MEDIA_TYPE_VIDEO);
        addFileType("hevc", "", MEDIA_TYPE_VIDEO);
        addFileType("isu", "video/x-isvideo", MEDIA_TYPE_VIDEO);
        addFileType("jpgv", "video/jpeg", MEDIA_TYPE_VIDEO);
        addFileType("jpm", "video/jpm", MEDIA_TYPE_VIDEO);
        addFileType("jsv", "", MEDIA_TYPE_VIDEO);
        addFileType("jvt", "", MEDIA_TYPE_VIDEO);
        addFileType("lsf", "video/x-la-asf", MEDIA_TYPE_VIDEO);
        addFileType("lsx", "video/x-la-asf", MEDIA_TYPE_VIDEO);
        addFileType("m1v", "video/mpeg", MEDIA_TYPE_VIDEO);
        addFileType("m2p", "", MEDIA_TYPE_VIDEO);
        addFileType("m2t", "video/mp2t", MEDIA_TYPE_VIDEO);
        addFileType("m2ts", "video/mp2t", MEDIA_TYPE_VIDEO);
        addFileType("m2v", "video/mpeg", MEDIA_TYPE_VIDEO);
        addFileType("m4v", "video/mp4", MEDIA_TYPE_VIDEO);
        addFileType("mj2", "video/mj2", MEDIA_TYPE_VIDEO);
        addFileType("mjpg", "video/x-motion-jpeg", MEDIA_TYPE_VIDEO);
        addFileType("mkv", "video/x-matroska", MEDIA_TYPE_VIDEO);
        addFileType("mod", "", MEDIA_TYPE_VIDEO);
        addFileType("moov", "video/quicktime", MEDIA_TYPE_VIDEO);
        addFileType("mov", "video/quicktime", MEDIA_TYPE_VIDEO);
        addFileType("movie", "video/x-sgi-movie", MEDIA_TYPE_VIDEO);
        addFileType("mp2v", "video/x-mpeg2", MEDIA_TYPE_VIDEO);
        addFileType("mp4", "video/mp4", MEDIA_TYPE_VIDEO);
        addFileType("mp4v", "video/mp4", MEDIA_TYPE_VIDEO);
        addFileType("mpe", "video/mpeg", MEDIA_TYPE_VIDEO);
        addFileType("mpeg", "video/mpeg", MEDIA_TYPE_VIDEO);
        addFileType("mpg", "video/mpeg", MEDIA_TYPE_VIDEO);
        addFileType("mpv", "", MEDIA_TYPE_VIDEO);
        addFileType("mpv2", "video/x-mpeg2", MEDIA_TYPE_VIDEO);
        addFileType("mqv", "video/quicktime", MEDIA_TYPE_VIDEO);
        addFileType("mts", "video/mp2t", MEDIA_TYPE_VIDEO);
        addFileType("mv", "video/x-sgi-movie", MEDIA_TYPE_VIDEO);
        addFileType("mxu", "video/vnd.mpegurl", MEDIA_TYPE_VIDEO);
        addFileType("nsc", "video/x-ms-asf", MEDIA_TYPE_VIDEO);
        addFileType("ogv", "video/ogg", MEDIA_TYPE_VIDEO);
        addFileType("pyv", "video/vnd.ms-playready.media.pyv", MEDIA_TYPE_VIDEO);
        addFileType("qt", "video/quicktime", MEDIA_TYPE_VIDEO);
        addFileType("qtc", "video/x-qtc", MEDIA_TYPE_VIDEO);
        // The RealMedia entries carry application/ MIME types but are still counted as video.
        addFileType("rm", "application/vnd.rn-realmedia", MEDIA_TYPE_VIDEO);
        addFileType("rmvb", "application/vnd.rn-realmedia-vbr", MEDIA_TYPE_VIDEO);
        addFileType("rv", "video/vnd.rn-realvideo", MEDIA_TYPE_VIDEO);
        addFileType("scm", "video/x-scm", MEDIA_TYPE_VIDEO);
        addFileType("tod", "", MEDIA_TYPE_VIDEO);
        addFileType("tp", "", MEDIA_TYPE_VIDEO);
        addFileType("tpd", "", MEDIA_TYPE_VIDEO);
        addFileType("trp", "", MEDIA_TYPE_VIDEO);
        addFileType("ts", "video/mp2t", MEDIA_TYPE_VIDEO);
        addFileType("tts", "video/mp2t", MEDIA_TYPE_VIDEO);
        addFileType("uvh", "video/vnd.dece.hd", MEDIA_TYPE_VIDEO);
        addFileType("uvm", "video/vnd.dece.mobile", MEDIA_TYPE_VIDEO);
        addFileType("uvp", "video/vnd.dece.pd", MEDIA_TYPE_VIDEO);
        addFileType("uvs", "video/vnd.dece.sd", MEDIA_TYPE_VIDEO);
        addFileType("uvu", "video/vnd.uvvu.mp4", MEDIA_TYPE_VIDEO);
        addFileType("uvv", "video/vnd.dece.video", MEDIA_TYPE_VIDEO);
        addFileType("vc1", "", MEDIA_TYPE_VIDEO);
        addFileType("vdo", "video/vdo", MEDIA_TYPE_VIDEO);
        addFileType("viv", "video/vnd.vivo", MEDIA_TYPE_VIDEO);
        addFileType("vivo", "video/vnd.vivo", MEDIA_TYPE_VIDEO);
        addFileType("vob", "video/dvd", MEDIA_TYPE_VIDEO);
        addFileType("vos", "video/vosaic", MEDIA_TYPE_VIDEO);
        addFileType("vro", "", MEDIA_TYPE_VIDEO);
        addFileType("webm", "video/webm", MEDIA_TYPE_VIDEO);
        addFileType("wm", "video/x-ms-wm", MEDIA_TYPE_VIDEO);
        addFileType("wmp", "video/x-ms-wmp", MEDIA_TYPE_VIDEO);
        addFileType("wmv", "video/x-ms-wmv", MEDIA_TYPE_VIDEO);
        addFileType("wmx", "video/x-ms-wmx", MEDIA_TYPE_VIDEO);
        addFileType("wtv", "", MEDIA_TYPE_VIDEO);
        addFileType("wvx", "video/x-ms-wvx", MEDIA_TYPE_VIDEO);
        addFileType("xdr", "video/x-amt-demorun", MEDIA_TYPE_VIDEO);
        // Last entry; any new extension must be added in lowercase without the dot to be found by
        // the lookups.
        addFileType("xsr", "video/x-amt-showrun", MEDIA_TYPE_VIDEO);
    }
}
