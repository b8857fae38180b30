/*
 * Parses a SAMI subtitle stream into the inherited mSubtitles map. Each line is trimmed and split
 * by BlockParser into timecode and text blocks. Text after a SYNC tag accumulates until the next
 * SYNC tag, which closes it as a Subtitle spanning from the previous tag's time to the new one.
 * Entries are keyed by start time, bumped by one until a free key is found, so equal start times
 * do not overwrite. An IOException is printed and leaves whatever was already parsed in place.
 */
package com.torletro.media;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The SAMI file encoded in this format.
 */
class SAMISource extends CLTimedTextSource {
    private final static boolean DEBUG = false;
    private final static boolean DEBUG_METHOD_PROFILING = false;
    private final static String TAG = "SMISource";

    public SAMISource(InputStream samiStream, Charset charset) {
        Log.d(TAG, "Parse start");
        parseContent(samiStream, charset);
        Log.d(TAG, "Parse complete!");
    }

    @Override
    public String getContentType() {
        return "application/sami";
    }

    private void parseContent(InputStream samiStream, Charset charset) {
        InputStreamReader isReader = new InputStreamReader(samiStream, charset);
        BufferedReader reader = new BufferedReader(isReader);
        StringBuilder subtitleText = new StringBuilder();
        // -1 means no SYNC tag has been seen yet, so text before the first tag is dropped.
        long mLastTimeMs = -1L;
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                final List<Block> blockList = BlockParser.parse(line.trim());
                for (Block it : blockList) {
                    if (it.blockType == Block.Type.TIMECODE_TAG) {
                        // Complete collecting previous subtitle block, insert into mSubtitles
                        if (subtitleText.length() > 0) {
                            // The collected text is cleared before the time check, so a block
                            // whose closing time is not later than its start is discarded
                            // entirely.
                            final long uniqueKey = it.blockTimeMs;
                            final String subText = subtitleText.toString();
                            subtitleText.delete(0, subtitleText.length());
                            // On this skip mLastTimeMs keeps its earlier value; for example, text
                            // at 1000 followed by a SYNC at 900 drops that text, and the next text
                            // still counts from 1000.
                            if (mLastTimeMs >= uniqueKey || subText.length() == 0) {
                                // Escape for duplicated and EMPTY time value
                                continue;
                            }
                            // SAMI has NO time pair field, put period (mLastTimeMs-uniqueKey) into Subtitle
                            int temp = (int) mLastTimeMs;
                            // Key collisions move the entry up one millisecond at a time; an entry
                            // at 1000 with 1000 already present is stored under 1001, while the
                            // Subtitle keeps its true start.
                            while (mSubtitles.containsKey(temp)) {
                                temp++;
                            }
                            // Start and end are narrowed to int, matching the map's int keys.
                            mSubtitles.put(temp, new Subtitle(subText, (int) mLastTimeMs, (int) uniqueKey));
                        }
                        // Good point to fill from here
                        mLastTimeMs = it.blockTimeMs;
                    } else if (it.blockType == Block.Type.SUBTITLE_CONTENT) {
                        // Text before the first SYNC tag (time -1) is not collected.
                        if (mLastTimeMs >= 0L) {
                            // Content MUST be collected only between time tags
                            subtitleText.append(it.blockContent).append('\n');
                        }
                    }
                }
            }
            reader.close();
            isReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static class BlockParser {
        final private static String tagLeft = "<";
        final private static String tagRight = ">";
        final private static Comparator<String> comparator = String.CASE_INSENSITIVE_ORDER;
        final private static String SpaceLowerCase = "&nbsp;";
        final private static String SpaceUpperCase = "&NBSP;";
        final private static String timeCodeTagPrefixUpperCase = "<SYNC START=";

        private BlockParser() {
        }

        /**
         * Splits a trimmed line by repeatedly consuming one prefix: a tag up to the first '>', an
         * &nbsp; entity, or a run of text up to the next entity or '<'. Only timecode and text
         * blocks are returned. For example, "<SYNC Start=1500><P>Hi" yields TIMECODE 1500, skips
         * <P>, then yields text "Hi". An empty line still runs the loop once and yields one empty
         * text block, which adds a bare newline to the collected text.
         */
        private static List<Block> parse(String text) {
            List<Block> retList = new ArrayList<>();
            do {
                int offset = 0;
                // Time defaults to the end marker's -1 and is only replaced for a SYNC tag.
                long timeValue = Block.EOSBLock.blockTimeMs;
                String textFragment = "";
                Block.Type flag = Block.Type.UNRECONIZED_TAG;

                if (text.startsWith(tagLeft) && text.contains(tagRight)) {
                    int tagEnd = text.indexOf(tagRight);
                    // Peek time tag <SYNC START=number>
                    int prefixLength = timeCodeTagPrefixUpperCase.length();
                    if (text.length() >= prefixLength) {
                        // The comparison ignores case, so "<sync start=" matches as well.
                        if (comparator.compare(text.substring(0, prefixLength),
                                timeCodeTagPrefixUpperCase) == 0) {
                            // The time is everything between the prefix and the first '>', so a
                            // value such as a quoted number makes Long.parseLong throw
                            // NumberFormatException, which parseContent does not catch.
                            int timeLength = tagEnd - prefixLength;
                            timeValue = Long.parseLong(text.substring(prefixLength,
                                    prefixLength + timeLength));
                            flag = Block.Type.TIMECODE_TAG;
                            offset = prefixLength + timeLength + 1;
                        }
                    }
                    if (flag != Block.Type.TIMECODE_TAG) {
                        // Any other tag is consumed up to and including its '>', and nothing is
                        // emitted for it.
                        offset = tagEnd + 1;
                    }
                } else {
                    // May contain subtitle text
                    int payloadLength;
                    if (text.length() >= SpaceUpperCase.length() &&
                            comparator.compare(text.substring(0, SpaceUpperCase.length()),
                                    SpaceUpperCase) == 0) {
                        // A leading &nbsp; in either letter case is consumed as a unit and never
                        // emitted, so it adds no space to the text.
                        flag = Block.Type.SUBTITLE_CONTENT_SPACE;
                        payloadLength = SpaceUpperCase.length();
                    } else {
                        flag = Block.Type.SUBTITLE_CONTENT;
                        // Try to find marks of next string fragment: <, &nbsp; or &NBSP;
                        int loc1 = text.indexOf(SpaceLowerCase);
                        if (loc1 < 0) {
                            loc1 = text.indexOf(SpaceUpperCase);
                        }
                        if (loc1 < 0) {
                            loc1 = text.indexOf(tagLeft);
                        }
                        // A marker at index 0 can only be a '<' with no closing '>', and in that
                        // case the whole rest of the line is taken as text.
                        payloadLength = loc1 > 0 ? loc1 : text.length();
                    }
                    textFragment = text.substring(0, payloadLength);
                    offset = textFragment.length();
                }

                if (flag == Block.Type.SUBTITLE_CONTENT || flag == Block.Type.TIMECODE_TAG) {
                    // Strip off content and post back for further processing
                    retList.add(new Block(flag, textFragment, timeValue));
                }
                // Each pass consumes at least one character of non-empty text, so the loop ends
                // once the line is used up.
                text = text.substring(offset, text.length());
            } while (!text.isEmpty());
            return retList;
        }
    }

    static class Block {
        /**
         * Only its -1 time is used, as the default time of each parsed block.
         */
        static final Block EOSBLock;

        static {
            EOSBLock = new Block(Type.END_OF_BLOCKS, "", -1L);
        }

        enum Type {
            UNRECONIZED_TAG,
            END_OF_BLOCKS,
            TIMECODE_TAG,
            SUBTITLE_CONTENT,
            SUBTITLE_CONTENT_SPACE
        }

        final Type blockType;
        final String blockContent;
        final long blockTimeMs;


        public Block(Type type, String content, long timeMs) {
            this.blockType = type;
            this.blockContent = content;
            this.blockTimeMs = timeMs;
        }
    }
}
