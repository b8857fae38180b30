/*
 * Collects stateless helpers for file extensions, thread checks, monotonic time, AudioTrack setup
 * and subtitle text; the only fields are the precompiled subtitle patterns.
 */
package com.torletro.media.utility;

import android.media.AudioFormat;
import android.os.Looper;

import java.util.regex.Pattern;

/**
 * Small helpers shared by the media engines.
 */
public final class CLUtility {
    /**
     * Matches <br>, <br/> and <br /> in any letter case.
     */
    private static final Pattern LINE_BREAK_TAG = Pattern.compile("(?i)<br\\s*/?>");
    private static final Pattern MARKUP_TAG = Pattern.compile("<[^>]*>");
    /**
     * Matches a brace block that begins with a backslash, such as {\b1}.
     */
    private static final Pattern OVERRIDE_BLOCK = Pattern.compile("\\{\\\\[^}]*\\}");

    private CLUtility() {}

    /**
     * Returns the text after the last dot of the file name, or "" when the name has none.
     */
    public static String getFileExtension(String path) {
        if (path == null)
            return "";
        // Both separators count, so a dot in a directory name is ignored. Examples: /a.b/file has
        // its dot before the last slash and gives empty; /v/x.mkv gives mkv; a name ending in a
        // dot gives empty; .hidden gives hidden.
        final int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        final int dot = path.lastIndexOf('.');
        if (dot <= slash || dot == path.length() - 1)
            return "";
        return path.substring(dot + 1);
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null from myLooper, so it counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static long monotonicTimeUS() {
        // Microseconds from System.nanoTime; only differences are meaningful because its origin is
        // arbitrary.
        return System.nanoTime() / 1000L;
    }

    /**
     * Bytes per sample of one channel for an AudioFormat encoding.
     */
    public static int AudioBytesPerSample(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 4;
            case AudioFormat.ENCODING_PCM_16BIT:
            // Unknown encodings are treated as 16-bit PCM.
            default:
                return 2;
        }
    }

    /**
     * The AudioTrack channel configuration: the given channel mask when there is one, else the
     * usual layout for the channel count.
     */
    public static int AudioChannelOutConfig(int channelMask, int channelCount) {
        // A non-zero mask wins over the count; counts outside 1 to 8, including 0, fall back to
        // stereo.
        if (channelMask != 0)
            return channelMask;
        switch (channelCount) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            case 3:
                return AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 4:
                return AudioFormat.CHANNEL_OUT_QUAD;
            case 5:
                return AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 7:
                return AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
            case 8:
                return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
            default:
                return AudioFormat.CHANNEL_OUT_STEREO;
        }
    }

    /**
     * Turns subtitle markup into plain text: line-break tags become new lines, other tags and
     * override blocks are dropped, entities are decoded and blank lines removed.
     */
    public static String makeSubtitlePlainText(String text) {
        if (text == null)
            return "";
        // Breaks go in before generic tags are stripped; otherwise the tag pattern would remove
        // <br> and leave no break. Example: <i>Hi</i><br>{\b1}there becomes Hi, a new line, then
        // there.
        String s = LINE_BREAK_TAG.matcher(text).replaceAll("\n");
        s = MARKUP_TAG.matcher(s).replaceAll("");
        s = OVERRIDE_BLOCK.matcher(s).replaceAll("");
        // &amp; is decoded last, so &amp;lt; ends as the text &lt; and not as <.
        s = s.replace("\\N", "\n").replace("\\n", "\n")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&");
        StringBuilder sb = new StringBuilder();
        // Splitting on \r?\n also handles CRLF; trimming and skipping empty lines leaves no
        // leading, trailing or doubled breaks.
        for (String line : s.split("\r?\n")) {
            final String trimmed = line.trim();
            if (trimmed.isEmpty())
                continue;
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(trimmed);
        }
        return sb.toString();
    }
}
