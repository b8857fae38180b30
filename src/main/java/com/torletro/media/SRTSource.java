/*
 * Parses a SubRip stream into the inherited mSubtitles map. A trimmed line of timing length with
 * "-->" at the expected place starts a cue, and the following non-empty lines up to a blank line
 * become its text. Cue-number lines and any other lines fail the length filter and are skipped.
 */
package com.torletro.media;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * The SubRip (SRT) file encoded in this format.
 */
class SRTSource extends CLTimedTextSource {
    private final static String TAG = "SRTSource";

    /**
     * Parsing runs entirely in the constructor, so the subtitles are ready as soon as the object
     * exists.
     */
    public SRTSource(InputStream srtStream, Charset charset) {
        parseContent(srtStream, charset);
        Log.d(TAG, "Parse complete!");
    }

    @Override
    public String getContentType() {
        return "application/x-subrip";
    }

    private static int decodeTime(String time) {
        // hh:mm:ss,SSS
        final int hour = Integer.parseInt(time.substring(0, 2));
        final int minute = Integer.parseInt(time.substring(3, 5));
        final int second = Integer.parseInt(time.substring(6, 8));
        final int milliSecond = Integer.parseInt(time.substring(9, 12));
        return hour * 3600000 + minute * 60000 + second * 1000 + milliSecond;
    }

    private void parseContent(InputStream srtStream, Charset charset) {
        InputStreamReader isReader = new InputStreamReader(srtStream, charset);
        BufferedReader reader = new BufferedReader(isReader);
        String line;
        String strFrom;
        String strTo;
        int from;
        int to;
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lengths 28 to 30 accept "00:00:01,000 --> 00:00:02,000" (29 characters) and
                // variants with one fewer or one more space after the arrow.
                if (line.length() > 27 && line.length() < 31) {
                    if (!"-->".equals(line.substring(13, 16))) {
                        // No time pairs, drop this line
                        continue;
                    }
                    // Extract time pairs
                    strFrom = line.substring(0, 12);
                    from = decodeTime(strFrom);
                    // The end time is taken from the last 12 characters, so the spacing after the
                    // arrow may vary.
                    strTo = line.substring(line.length() - 12, line.length());
                    to = decodeTime(strTo);
                    // Cues whose end is not after their start are logged and dropped, and their
                    // text lines are left to the length filter.
                    if (from >= to) {
                        Log.w(TAG, "Invalid time code: " + line);
                        continue;
                    }
                    // From now on, this reading point moves on to the next subtitle block
                    line = reader.readLine();
                    // End of stream right after the timing line, or a blank line there, yields a
                    // cue with empty text.
                    line = line == null ? "" : line.trim();
                    final StringBuilder srtBuffer = new StringBuilder(line);
                    if (!line.isEmpty()) {
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            if (line.isEmpty()) { // Entire block complete
                                break;
                            }
                            srtBuffer.append('\n').append(line);
                        }
                    }
                    int temp = from;
                    // Equal start times are stored under the next free key, one millisecond up,
                    // while the Subtitle keeps the true start.
                    while (mSubtitles.containsKey(temp)) {
                        temp++;
                    }
                    mSubtitles.put(temp, new Subtitle(srtBuffer.toString(), from, to));
                }
            }
            reader.close();
            isReader.close();
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }
}
