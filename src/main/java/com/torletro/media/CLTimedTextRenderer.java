/*
 * Keeps the selected source and the subtitle set last shown. update looks up a new set only when
 * the time leaves the shown interval, and it calls the Target outside the lock. setTimedTextSource
 * clears the target with null, and reset forces the next update to redraw.
 */
package com.torletro.media;

import java.util.List;

/**
 * Shows the subtitles of the selected timed text source at the media time it is told.
 */
public class CLTimedTextRenderer {
    /** Where the text is drawn. */
    public interface Target {
        void showTimedText(CLTimedText text);
    }

    private final Target mTarget;
    private CLTimedTextSource mSource;
    private CLTimedTextSource.SubtitleSet mShown;

    public CLTimedTextRenderer(Target target) {
        mTarget = target;
    }

    /** Selects the source to show; null hides subtitles. */
    public void setTimedTextSource(CLTimedTextSource source) {
        synchronized (this) {
            mSource = source;
            mShown = null;
        }
        mTarget.showTimedText(null);
    }

    /** Updates the shown text for the media time timeMs. */
    public void update(int timeMs) {
        final CLTimedTextSource.SubtitleSet set;
        synchronized (this) {
            // For example, with 1000 to 3000 shown, update(2000) returns without a lookup or a
            // target call; with no source, nothing is shown.
            if (mSource == null || (mShown != null && mShown.inInterval(timeMs)))
                return;
            set = mSource.getSubtitleAt(timeMs);
            mShown = set;
        }
        mTarget.showTimedText(toTimedText(set));
    }

    /** Forgets the shown interval, so the next update redraws (after a seek). */
    public synchronized void reset() {
        mShown = null;
    }

    static CLTimedText toTimedText(CLTimedTextSource.SubtitleSet set) {
        // A null or empty set becomes an empty text so the target clears; several subtitles are
        // joined one per line.
        if (set == null || set.isEmpty())
            return new CLTimedText("");
        final StringBuilder sb = new StringBuilder();
        final List<CLTimedTextSource.Subtitle> subtitles = set.getSubtitles();
        for (CLTimedTextSource.Subtitle subtitle : subtitles) {
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(subtitle.getText());
        }
        return new CLTimedText(sb.toString());
    }
}
