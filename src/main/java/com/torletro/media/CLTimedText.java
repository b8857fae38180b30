/*
 * Holds one immutable subtitle string, the unit that renderers pass to their target and the driver
 * passes to its listener.
 */
package com.torletro.media;

/**
 * The subtitle text to show now.
 */
public class CLTimedText {
    private final String mText;

    public CLTimedText(String text) {
        mText = text;
    }

    /** The plain text, lines separated by '\n'; "" clears the subtitle. */
    public String getText() {
        return mText;
    }
}
