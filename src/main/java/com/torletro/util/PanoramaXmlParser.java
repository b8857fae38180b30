/*
 * Turns a panorama XML string into a PanoramaMetadata by pulling through every element and copying
 * the text of known element names into the matching fields. A null string yields an object holding
 * only defaults, while any parse error yields null, so callers must handle both. Elements are
 * matched at any depth, and a name seen twice keeps its last value.
 */
package com.torletro.util;

import java.io.IOException;
import java.io.StringBufferInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class PanoramaXmlParser {

    public static PanoramaMetadata parse(String xml) {
        if (xml == null) {
            return new PanoramaMetadata();
        }

        PanoramaMetadata metadata = null;

        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);

            String xmlEnc = new String(xml.getBytes("UTF-8"), "UTF-8");

            // If the text starts with a byte order mark, every U+FEFF character in it is removed,
            // not just the leading one.
            if (xmlEnc.startsWith("\uFEFF")) {
                xmlEnc = xmlEnc.replace("\uFEFF", "");
            }

            XmlPullParser parser = parserFactory.newPullParser();

            StringBufferInputStream stringBufferInputStream = new StringBufferInputStream(xmlEnc);
            // A null encoding lets the parser work out the encoding from the stream itself.
            parser.setInput(stringBufferInputStream, null);

            // Moves to the first start tag, skipping prolog and whitespace; content that does not
            // begin with an element throws, and parse then returns null.
            parser.nextTag();

            metadata = parseElements(parser);
        } catch (Exception ignored) {
        }
        // Still null here when any step above threw.
        return metadata;
    }

    private static PanoramaMetadata parseElements(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser == null) {
            return null;
        }

        PanoramaMetadata metadata = new PanoramaMetadata();
        String text;

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();

                // The factory is namespace-aware, so getName gives the local name, and x:Spherical
                // and Spherical both match the same case.
                switch (name) {
                    case "Spherical":
                        // nextText reads the element's text and leaves the parser on its end tag;
                        // an element with child elements makes it throw, and the whole parse
                        // returns null.
                        text = parser.nextText();
                        metadata.spherical = parseBoolean(text);
                        break;
                    case "Stitched":
                        text = parser.nextText();
                        metadata.stitched = parseBoolean(text);
                        break;
                    case "StitchingSoftware":
                        text = parser.nextText();
                        metadata.stitchingSoftware = text;
                        break;
                    case "ProjectionType":
                        text = parser.nextText();
                        metadata.projectionType = text;
                        break;
                    case "StereoMode":
                        text = parser.nextText();
                        metadata.stereoMode = text;
                        break;
                    case "SourceCount":
                        text = parser.nextText();
                        metadata.sourceCount = parseInt(text);
                        break;
                    case "InitialViewHeadingDegrees":
                        text = parser.nextText();
                        metadata.initialViewHeadingDegrees = parseInt(text);
                        break;
                    case "InitialViewPitchDegrees":
                        text = parser.nextText();
                        metadata.initialViewPitchDegrees = parseInt(text);
                        break;
                    case "InitialViewRollDegrees":
                        text = parser.nextText();
                        metadata.initialViewRollDegrees = parseInt(text);
                        break;
                    case "Timestamp":
                        text = parser.nextText();
                        metadata.timestamp = FileNames.parseTimestamp(text);
                        break;
                    case "FullPanoWidthPixels":
                        text = parser.nextText();
                        metadata.fullPanoWidthPixels = parseInt(text);
                        break;
                    case "FullPanoHeightPixels":
                        text = parser.nextText();
                        metadata.fullPanoHeightPixels = parseInt(text);
                        break;
                    case "CroppedAreaImageWidthPixels":
                        text = parser.nextText();
                        metadata.croppedAreaImageWidthPixels = parseInt(text);
                        break;
                    case "CroppedAreaImageHeightPixels":
                        text = parser.nextText();
                        metadata.croppedAreaImageHeightPixels = parseInt(text);
                        break;
                    case "CroppedAreaLeftPixels":
                        text = parser.nextText();
                        metadata.croppedAreaLeftPixels = parseInt(text);
                        break;
                    case "CroppedAreaTopPixels":
                        text = parser.nextText();
                        metadata.croppedAreaTopPixels = parseInt(text);
                        break;
                }
            }
            // Elements with unknown names are passed over by simply advancing; after a nextText
            // call this step moves past the matched end tag.
            eventType = parser.next();
        }

        return metadata;
    }

    /**
     * Trims first, then accepts only "true" in any letter case: " TRUE " gives true, while "1" or
     * "yes" give false. A failure also gives false.
     */
    private static boolean parseBoolean(String text) {
        boolean result;

        try {
            result = Boolean.parseBoolean(text.trim());
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Trims before parsing, so " 360 " gives 360. Text that is not a decimal int, such as "12.5"
     * or a value beyond int range, prints a stack trace and gives 0, which cannot be told apart
     * from a real zero.
     */
    private static int parseInt(String text) {
        int result;

        try {
            result = Integer.parseInt(text.trim());
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }
}
