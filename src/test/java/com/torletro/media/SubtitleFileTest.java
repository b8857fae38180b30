/*
 * Checks how CLTimedTextSource parses subtitle text read from a stream, where the file name's
 * extension picks the format, and which subtitles it reports at given play times. load turns a
 * string into a UTF-8 stream with a file name under /sdcard/ and fails unless exactly one source
 * comes back. texts wraps the trimmed text of each subtitle active at a time in brackets, so an
 * empty string means nothing shows. Each test builds its own source, so the tests share no state.
 */
package com.torletro.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.torletro.launch.AppTestRunner;
import org.robolectric.annotation.Config;

/** External subtitle files (SRT, SMI) as the video player loads them. */
@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class SubtitleFileTest {

    /**
     * The File is only used for its name and is never opened; the content comes from the stream,
     * and the uppercase "movie.SRT" case shows the extension match ignores case.
     */
    private static CLTimedTextSource load(String name, String text) {
        List<CLTimedTextSource> sources = CLTimedTextSource.create(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), new File("/sdcard/" + name),
                StandardCharsets.UTF_8);
        assertEquals(1, sources.size());
        return sources.get(0);
    }

    /**
     * Brackets keep overlapping cues apart, so two active cues read as two pieces; trim removes
     * surrounding whitespace before the comparison.
     */
    private static String texts(CLTimedTextSource source, int timeMs) {
        StringBuilder out = new StringBuilder();
        for (CLTimedTextSource.Subtitle subtitle : source.getSubtitleAt(timeMs).getSubtitles()) {
            out.append('[').append(subtitle.getText().trim()).append(']');
        }
        return out.toString();
    }

    @Test
    public void srtCuesOverlapAndBadTimesAreDropped() {
        CLTimedTextSource srt = load("movie.SRT", "1\r\n00:00:01,000 --> 00:00:03,000\r\nFirst\r\n\r\n"
                + "2\r\n00:00:02,000 --> 00:00:04,500\r\nSecond\r\nline two\r\n\r\n"
                + "3\r\n00:00:09,000 --> 00:00:08,000\r\nBackwards\r\n\r\n");

        assertEquals("application/x-subrip", srt.getContentType());
        assertEquals("", texts(srt, 500));
        // At 2500 ms both 1000–3000 and 2000–4500 cover the time; the CRLF inside cue 2 comes back
        // as a single "\n".
        assertEquals("[First][Second\nline two]", texts(srt, 2500));
        // At exactly 3000 ms only cue 2 remains, so cue 1's end time is exclusive.
        assertEquals("[Second\nline two]", texts(srt, 3000));
        // Cue 3 runs backwards from 9000 to 8000, so it is dropped and 8500 ms shows nothing.
        assertEquals("", texts(srt, 8500));
        CLTimedTextSource.SubtitleSet gap = srt.getSubtitleAt(5000);
        assertTrue(gap.isEmpty());
        // In the gap after the last kept cue, the empty set starts at 4500, which is cue 2's end;
        // the dropped cue 3 does not begin a new span.
        assertEquals(4500, gap.getStart());
    }

    @Test
    public void srtEndingRightAfterATimeLineStillLoads() {
        // The stream ends right after cue 2's time line, with no text and no blank line, and cue 1
        // must still parse.
        CLTimedTextSource srt = load("movie.srt", "1\n00:00:01,000 --> 00:00:02,000\nOne\n\n2\n00:00:05,000 --> 00:00:06,000");

        assertEquals("[One]", texts(srt, 1500));
    }

    @Test
    public void smiTextRunsFromItsSyncToTheNextOneIncludingTimeZero() {
        CLTimedTextSource smi = load("movie.smi", "<SAMI><BODY>\n<SYNC Start=0><P>Opening\n"
                + "<SYNC Start=1500><P>Next\n<SYNC Start=3000><P>&nbsp;\n</BODY></SAMI>\n");

        // Start=0 is a real sync, so "Opening" shows from 0 ms up to the 1500 ms sync.
        assertEquals("[Opening]", texts(smi, 100));
        assertEquals("[Next]", texts(smi, 2000));
        // After the &nbsp; sync at 3000 ms, texts is "", so no subtitle entries are returned at
        // all.
        assertEquals("", texts(smi, 3100));
    }

    @Test
    public void unknownExtensionGivesNoSource() {
        // An unsupported extension gives an empty list, so the empty stream is never parsed.
        assertTrue(CLTimedTextSource.create(new ByteArrayInputStream(new byte[0]), new File("a.txt"),
                StandardCharsets.UTF_8).isEmpty());
    }
}
