/*
 * Stores video playback state for JavaScript and native callers in one shared instance backed by
 * the PrefsStore base under CLVideoPositionPreferences. Per-video values are keyed by the path
 * with the id appended, with _SUBTITLE or _AUDIO_TRACK added for the subtitle name and the audio
 * track index. The last played file and folder sit under fixed keys, and a play counter wraps at
 * the static triggerAdTimes.
 */
package com.torletro.wonton;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public final class VideoPositionPreferences extends PrefsStore {
    private static VideoPositionPreferences instance = null;
    /**
     * Static, so it is shared by all instances. It is the divisor in setTimesOfPlaying and stays
     * at least 1, because setTriggerAdTimes ignores values below 1.
     */
    private static int triggerAdTimes = 1;

    private VideoPositionPreferences(Activity activity) {
        super(activity, "CLVideoPositionPreferences");
    }

    public static synchronized VideoPositionPreferences getInstance(Activity act) {
        if (null == instance) {
            instance = new VideoPositionPreferences(act);
        }
        return instance;
    }

    @JavascriptInterface
    public void saveResumePoint(String path, long id, long duration, long position) {

        // A position past the end or at zero removes the record, and only positions above 1000 are
        // stored. So a position from 1 to 1000, or a negative one, leaves any earlier record
        // untouched. With duration 60000: position 61000 deletes, 500 does nothing, and 30000
        // stores "30000".
        if (position > duration || position == (long) 0) {
            deleteResumePoint(path, id);
        } else if (position > (long) 1000) {
            putString(path + String.valueOf(id), String.valueOf(position));
        }

    }

    public void saveResumeSubtitleName(String path, long id, String name) {
        // Path and id are joined without a separator, so path "a1" with id 2 and path "a" with id
        // 12 share the key "a12".
        String longId = String.valueOf(id);
        String key = path + longId;

        putString(key + "_SUBTITLE", name);
    }

    public String getResumeSubtitleName(String path, long id) {
        String longId = String.valueOf(id);
        String key = path + longId;

        return getString(key + "_SUBTITLE");
    }

    public void deleteResumeSubtitleName(String path, long id) {
        String longId = String.valueOf(id);
        String key = path + longId;

        remove(key + "_SUBTITLE");
    }

    public void saveResumeAudioTrackIndex(String path, long id, int idx) {
        String longId = String.valueOf(id);
        String key = path + longId;

        putInt(key + "_AUDIO_TRACK", idx);
    }

    public int getResumeAudioTrackIndex(String path, long id) {
        String longId = String.valueOf(id);
        String key = path + longId;

        return getInt(key + "_AUDIO_TRACK");
    }

    public void deleteResumeAudioTrackIndex(String path, long id) {
        String longId = String.valueOf(id);
        String key = path + longId;

        remove(key + "_AUDIO_TRACK");
    }

    public void setResumeVideoMinimumDuration(long duration) {
        putLong("ResumeVideoMinimumDuration", duration);
    }

    @JavascriptInterface
    public long getResumeVideoMinimumDuration() {
        // 300 is the fallback passed when no minimum has been set.
        return getLong("ResumeVideoMinimumDuration", 300);
    }

    @JavascriptInterface
    public void savePlayedPath(String keyword, String path) {
        // Any keyword other than PLAYED_FOLDER stores to PLAYED_FILE.
        if ("PLAYED_FOLDER".equals(keyword)) {
            putString("PLAYED_FOLDER", path);
        } else {
            putString("PLAYED_FILE", path);
        }
    }

    @JavascriptInterface
    public void deleteResumePoint(String path, long id) {
        String longId = String.valueOf(id);
        String key = path + longId;
        remove(key);
    }

    @JavascriptInterface
    public void deletePlayedPath(String keyPath) {
        if ("PLAYED_FOLDER".equals(keyPath)) {
            remove("PLAYED_FOLDER");
        } else {
            remove("PLAYED_FILE");
        }
    }

    @JavascriptInterface
    public long getResumePoint(String path) {
        // Reads the key exactly as given, so callers pass the path with the id already appended,
        // as saveResumePoint built it. The stored string is parsed with Long.valueOf, which throws
        // NumberFormatException when it is not a number.
        String position = getString(path);
        return Long.valueOf(position);
    }

    @JavascriptInterface
    public String getPlayedPath(String keyword) {
        if ("PLAYED_FOLDER".equals(keyword)) {
            return getString("PLAYED_FOLDER");
        } else {
            return getString("PLAYED_FILE");
        }
    }


    @JavascriptInterface
    public boolean isRecordExist(String path) {
        // Built on getResumePoint, so it follows that method's key and parsing rules.
        return getResumePoint(path) >= 0;
    }

    public void setIsDTSEnable(boolean isEnable) {
        putBoolean2("VideoIsDtsEnable", isEnable);
    }

    public boolean isDTSEnable() {
        return getBoolean("VideoIsDtsEnable", false);
    }

    public void setTimesOfPlaying(int times) {
        // Stores the count modulo triggerAdTimes. With triggerAdTimes 3, a count of 7 is stored as
        // 1; with the default of 1, every count is stored as 0.
        putInt("PLAYING_TIMES", times % triggerAdTimes);
    }

    public int getTimesOfPlaying() {
        return getInt("PLAYING_TIMES");
    }

    public void setTriggerAdTimes(int times) {
        if (times > 0) {
            triggerAdTimes = times;
        }
    }

    @JavascriptInterface
    public String getPlayedFileKey() {
        // Exposes the fixed key names so JavaScript can pass them to savePlayedPath, getPlayedPath
        // and deletePlayedPath.
        return "PLAYED_FILE";
    }

    @JavascriptInterface
    public String getPlayedFolderKey() {
        return "PLAYED_FOLDER";
    }
}
