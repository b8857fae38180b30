/*
 * Turns a DIDL-Lite XML browse result, fed through a SAX parser, into a JSON object. Each item or
 * container element starts a map pre-filled with default fields. Its known attributes and the
 * trimmed text of its known child elements overwrite those defaults, and when the element closes
 * the map is appended to the "mediaArray" array of the result. Each res element builds its own
 * map, including a mime type cut from protocolInfo, and adds it to a per-item array. Known
 * elements outside any item become top-level properties. Names are matched either by qualified
 * name or by namespace URI mapped to the dc and upnp prefixes, a choice kept in static fields that
 * all instances share.
 */
package com.torletro.upnp;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torletro.upnp.util.DebugLog;

public final class DidlParser extends DefaultHandler {
    
    /**
     * Accumulates the output; getResult serialises it, and endDocument adds a "mediaArray" key
     * when no item or container was seen.
     */
    private JSONObject result = new JSONObject();

    /**
     * These fields are static, so the naming mode picked at the first element parsed in the
     * process holds for every later instance. namespacePrefixes maps a namespace URI to "dc" or
     * "upnp" and is filled only while qualified names are not in use.
     */
    private static boolean useLocalNames;
    private static boolean prefixChecked;
    private static HashMap<String, String> namespacePrefixes = new HashMap<String, String>();

    /**
     * Collects character data between element ends. It is emptied at every endElement, so it only
     * holds text that arrived since the previous closing tag.
     */
    private StringBuilder textBuffer;
    /**
     * Set in startDocument from the default charset; when false, endElement writes characters
     * above 0x7f as decimal character references.
     */
    private boolean utf8Encoding;
    private String lastText;
    /**
     * True between the start and end of an item or container; decides whether text goes into
     * currentItem or onto the result.
     */
    private boolean inItem = false;
    private Map currentItem;
    /**
     * The res maps of the current element, in document order; they are stored under "res" only
     * when an item closes, not a container.
     */
    private JSONArray currentResource;
    private Map resourceProps;

    @Override
    public final void finalize() 
    {
    	// The prefix map is static, so clearing it here empties it for every other instance too.
    	namespacePrefixes.clear();
        try {
            super.finalize();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns a two-element array holding an empty string first and the JSON text of the result
     * second.
     */
    public final String[] getResult()
    {
        String[] output = new String[2];
        output[0] = "";
        output[1] = result.toString();
        return output;
    }

    /**
     * Case-insensitive whitelist of the names acted on: the three structural elements, attribute
     * names used on item, container and res, and the dc and upnp child elements. A prefixed name
     * matches only with the exact dc: or upnp: prefix, so "DC:Title" matches but a bare "title"
     * does not.
     */
    private static boolean isKnownTag(String name) {
        if (name.equalsIgnoreCase("item")) {
            return true;
        }
        if (name.equalsIgnoreCase("container")) {
            return true;
        }
        if (name.equalsIgnoreCase("res")) {
            return true;
        }

        if (name.equalsIgnoreCase("id")) {
            return true;
        }
        if (name.equalsIgnoreCase("numberReturned")) {
            return true;
        }
        if (name.equalsIgnoreCase("totalMatches")) {
            return true;
        }
        if (name.equalsIgnoreCase("updateId")) {
            return true;
        }
        if (name.equalsIgnoreCase("parentid")) {
            return true;
        }

        if (name.equalsIgnoreCase("childCount")) {
            return true;
        }
        if (name.equalsIgnoreCase("duration")) {
            return true;
        }
        if (name.equalsIgnoreCase("bitrate")) {
            return true;
        }
        if (name.equalsIgnoreCase("protocolInfo")) {
            return true;
        }
        if (name.equalsIgnoreCase("size")) {
            return true;
        }
        if (name.equalsIgnoreCase("resolution")) {
            return true;
        }

        if (name.equalsIgnoreCase("dc:title")) {
            return true;
        }

        if (name.equalsIgnoreCase("dc:date")) {
            return true;
        }
        if (name.equalsIgnoreCase("upnp:class")) {
            return true;
        }
        if (name.equalsIgnoreCase("upnp:artist")) {
            return true;
        }
        if (name.equalsIgnoreCase("upnp:album")) {
            return true;
        }
        if (name.equalsIgnoreCase("upnp:albumArtURI")) {
            return true;
        }
        if (name.equalsIgnoreCase("upnp:genre")) {
            return true;
        }
        if (name.equalsIgnoreCase("upnp:originalTrackNumber")) {
            return true;
        }
        return false;
    }

    /**
     * Maps a known name to its JSON key, dropping namespace prefixes and renaming a few, e.g.
     * upnp:class becomes "upnpclass" and upnp:originalTrackNumber becomes "track". Case is
     * ignored, so an attribute "parentID" becomes "parentid". Names without a mapping, including
     * item, container and res, come back prefixed with "Error!!".
     */
    private static String toPropertyName(String name) {
        if (name.equalsIgnoreCase("numberReturned")) {
            return "numberReturned";
        }
        if (name.equalsIgnoreCase("totalMatches")) {
            return "totalMatches";
        }

        if (name.equalsIgnoreCase("id")) {
            return "id";
        }
        if (name.equalsIgnoreCase("updateId")) {
            return "updateId";
        }
        if (name.equalsIgnoreCase("parentid")) {
            return "parentid";
        }

        if (name.equalsIgnoreCase("childCount")) {
            return "childCount";
        }
        if (name.equalsIgnoreCase("duration")) {
            return "duration";
        }
        if (name.equalsIgnoreCase("bitrate")) {
            return "bitrate";
        }
        if (name.equalsIgnoreCase("protocolInfo")) {
            return "protocolInfo";
        }
        if (name.equalsIgnoreCase("size")) {
            return "size";
        }
        if (name.equalsIgnoreCase("resolution")) {
            return "resolution";
        }

        if (name.equalsIgnoreCase("dc:title")) {
            return "title";
        }
        if (name.equalsIgnoreCase("dc:date")) {
            return "date";
        }
        if (name.equalsIgnoreCase("upnp:class")) {
            return "upnpclass";
        }

        if (name.equalsIgnoreCase("upnp:artist")) {
            return "artist";
        }
        if (name.equalsIgnoreCase("upnp:album")) {
            return "album";
        }
        if (name.equalsIgnoreCase("upnp:albumArtURI")) {
            return "albumArtURI";
        }
        if (name.equalsIgnoreCase("upnp:genre")) {
            return "genre";
        }
        if (name.equalsIgnoreCase("upnp:originalTrackNumber")) {
            return "track";
        }

        return ("Error!!" + name);
    }

    /**
     * Searching resumes after the inserted text, so a replacement that contains target is not
     * rescanned; for "&amp;lt;" replacing "&amp;" gives "&lt;" and stops there.
     */
    private static StringBuilder replaceAll(StringBuilder sb, String target, String replacement) {
        int targetLength = target.length();
        int replacementLength = replacement.length();
        int from = 0;

        do {
            int idx = sb.indexOf(target, from);
            if (idx < 0) {
                return sb;
            }
            sb.replace(idx, (idx + targetLength), replacement); // replace
            from = idx + replacementLength; // for next loop
        } while (true);
    }

    @Override
    public final void startDocument() {
        // Only the name of the JVM default charset is tested; a name containing "UTF-8" selects
        // the pass-through text path in endElement.
        if (Charset.defaultCharset().toString().indexOf("UTF-8") >= 0) {
            utf8Encoding = true;
        } else {
            utf8Encoding = false;
        }

        // Created per document; characters appends to it, so it has to exist before the first
        // element arrives.
        textBuffer = new StringBuilder();
    }

    @Override
    public final void endDocument() {
        // A listing with no item or container still gets an empty "mediaArray", so readers find
        // the key even then.
        if (!result.has("mediaArray")) {
            try {
                result.put("mediaArray", new JSONArray());
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    @Override
    public final void startPrefixMapping(String prefix, String uri) {
        // Recorded only in namespace mode, and only for the dc and upnp prefixes, keyed by URI, so
        // the element handlers can rebuild names such as "dc:title" from a URI and a local name.
        if (!useLocalNames) {
            if ((prefix.length() > 0) && (prefix.equalsIgnoreCase("dc") || prefix.equalsIgnoreCase("upnp")) && (uri.length() > 0)) {
                namespacePrefixes.put(uri, prefix);
            }
        }
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes atts) {
        String key;

        // The first element ever seen decides the mode: a non-empty qualified name switches to
        // qName matching for good, because prefixChecked is static and never reset.
        if (!prefixChecked) {
            if (qName.length() > 0) {
                useLocalNames = true;
            }

            prefixChecked = true;
        }

        if (useLocalNames) {
            key = qName;
        } else {
            key = localName;
            // Namespace mode rebuilds "prefix:local" only for URIs registered in
            // startPrefixMapping. Other elements keep the bare local name, so a title element in
            // an unregistered namespace does not match dc:title.
            if ((uri.length() > 0) && namespacePrefixes.containsKey(uri) && (localName.length() > 0)) {
            	key = namespacePrefixes.get(uri) + ":" + localName;
            }
        }
        
        // map that receives the known attributes of this element
        Map props;

        // Only item, container and res carry attributes that are read; every other start tag is
        // ignored here and, if known, handled in endElement.
        if (key.equalsIgnoreCase("container") || key.equalsIgnoreCase("item")) {
            // starting processing new item
            inItem = true;
            // The defaults give every output object the same keys, with empty strings and "0" for
            // childCount where the source omits a value.
            currentItem = new HashMap();

            currentItem.put("usn", "remote");

            currentItem.put("id", "");
            currentItem.put("parentid", "");
            currentItem.put("upnpclass", "");
            currentItem.put("childCount", "0");
            currentItem.put("title", "");
            currentItem.put("album", "");
            currentItem.put("artist", "");
            currentItem.put("genre", "");
            currentItem.put("albumArtURI", "");
            currentItem.put("locationx", "");
            currentItem.put("locationy", "");
            currentItem.put("date", "");
            currentItem.put("track", "");
            currentItem.put("orientation", "");

            currentItem.put("res", "");
            // A new res array for each item or container; a container's array is never stored, so
            // its "res" stays the empty string.
            currentResource = new JSONArray();
            props = currentItem;
        } else if (key.equalsIgnoreCase("res")) {
            // resourceProps is replaced at each res start; "url" and "mimetype" are filled in when
            // the res element ends.
            resourceProps = new HashMap();

            resourceProps.put("protocolInfo", "");
            resourceProps.put("url", "");
            resourceProps.put("localurl", "");
            resourceProps.put("duration", "");
            resourceProps.put("size", "0");
            resourceProps.put("resolution", "");
            resourceProps.put("filepath", "");
            resourceProps.put("mimetype", "");
            resourceProps.put("bitrate", "");
            props = resourceProps;
        } else {
            return;
        }

        int i;
        String propertyName;
        String value;
        int len = atts.getLength();

        // Attributes are matched with the same naming mode as elements. A known attribute
        // overwrites the default under the same key, e.g. childCount="4" replaces "0".
        if (useLocalNames) {
            for (i = 0; i < len; i++) {
                if (isKnownTag(atts.getQName(i))) {
                    propertyName = toPropertyName(atts.getQName(i));
                    value = atts.getValue(i);

                    props.put(propertyName, value);
                }
            }
        } else {
            for (i = 0; i < len; i++) {
                if (isKnownTag(atts.getLocalName(i))) {
                    propertyName = toPropertyName(atts.getLocalName(i));
                    value = atts.getValue(i);

                    props.put(propertyName, value);
                }
            }
        }
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        String key;

        // In namespace mode the name is rebuilt from a registered prefix where possible, otherwise
        // the qualified name is used, and failing that the local name.
        if (useLocalNames) {
            key = name;
        } else {
            if ((uri.length() > 0) && namespacePrefixes.containsKey(uri) && (localName.length() > 0)) {
                key = namespacePrefixes.get(uri) + ':' + localName;
            } else if (name.length() != 0) {
                key = name;
            } else {
                key = localName;
            }
        }

        // Text under unknown elements is discarded so it cannot run into the next known element's
        // value.
        if (!isKnownTag(key)) {
            textBuffer.setLength(0);
            return;
        }

        StringBuilder sb = textBuffer;

        // The decodes run in sequence on the same buffer. Doing &amp; last turns "&amp;lt;" into
        // "&lt;" instead of decoding it twice into "<".
        sb = replaceAll(sb, "&quot;", "\"");
        sb = replaceAll(sb, "&#39;", "'");
        sb = replaceAll(sb, "&apos;", "\'");
        sb = replaceAll(sb, "&lt;", "<");
        sb = replaceAll(sb, "&gt;", ">");

        // must be the last one
        sb = replaceAll(sb, "&amp;", "&");

        String text;

        // When the default charset is not UTF-8, each char above 0x7f is written as a decimal
        // reference so the text stays ASCII. Chars are UTF-16 units, so a character outside the
        // BMP becomes two references.
        if (!utf8Encoding) {
            lastText = "";
            StringBuilder hexString;

            int length = sb.length();
            hexString = new StringBuilder(length * 6);

            for (int i = 0; i < length; i++) {
                char ch = sb.charAt(i);

                if (ch > 0x7f) {  // > ASCII
                    // For example 'é' (233) becomes "&#233;".
                    lastText = "&#" + Integer.toString((int) ch, 10) + ";";
                    hexString.append(lastText);
                } else {
                    lastText = String.valueOf(ch);
                    hexString.append(lastText);
                }
            }
            text = hexString.toString().trim();
        } else {
            text = sb.toString().trim();
        }

        // Closing an item or container publishes the accumulated map; only items receive their res
        // array, so containers keep "res" as an empty string.
        if (key.equalsIgnoreCase("container") || key.equalsIgnoreCase("item")) {
            // finish processing item
            inItem = false;

            try {
                if (key.equalsIgnoreCase("item")) {
                    currentItem.put("res", currentResource);
                }
                result.append("mediaArray", new JSONObject(currentItem));
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        // The text of a res element is its URL. The mime type is the third colon-separated field
        // of protocolInfo: in "http-get:*:audio/mpeg:*" the colons sit at 8, 10 and 21, so
        // characters 11 to 20 give "audio/mpeg". With fewer than three colons, or a colon at index
        // 0, mimetype keeps its empty default.
        if (key.equalsIgnoreCase("res")) {
            resourceProps.put("url", text);
            String proto = (String) resourceProps.get("protocolInfo");
            int start = proto.indexOf(":");
            
            if (start > 0) 
	        {
	            int colon = proto.indexOf(":", ++start);
	            if (colon > 0) 
		        {
		            start = ++colon;
		            colon = proto.indexOf(":", start);
		            if (colon > 0) 
		            {
		                String mimetype = proto.substring(start, colon);				
		                resourceProps.put("mimetype", mimetype);
		            }
	            }
	        }

            currentResource.put(new JSONObject(resourceProps));
        }

        // Non-empty text becomes a top-level result property outside an item, or overwrites the
        // item's default inside one. The text of a res element is not stored on the item because
        // it already went into the res map.
        String propertyName = toPropertyName(key);
        if (text.equals("")) {
            // empty string
        } else {
            if (!inItem) {  // append other tag
            	try {
                    result.put(propertyName, text);
            	} catch (JSONException je) {
            		je.printStackTrace();
            	}
            } else {
                if (!key.equalsIgnoreCase("res")) {
                    currentItem.put(propertyName, text);
                }
            }
        }

        textBuffer.setLength(0);
    }
 
    @Override
    public final void characters(char[] ch, int start, int length) {
        // SAX may deliver one text node in several chunks, so the chunks are appended rather than
        // assigned.
        textBuffer.append(ch, start, length);
    }
   
    @Override
    public final void endPrefixMapping(String prefix) {
    }

    @Override
    public final void warning(SAXParseException e) {
    	// Only logs the line, column and message; the exception is not rethrown.
    	DebugLog.log("MyDefaultHandler", "[warning] Line:"+"\t"+e.getLineNumber());
	    DebugLog.log("MyDefaultHandler", "[warning] Character:"+"\t"+e.getColumnNumber());  //代碼單位
	    DebugLog.log("MyDefaultHandler", "[warning] Message:"+"\t"+e.getMessage());
    }

    @Override
    public final void error(SAXParseException e) {
    	// Logged the same way with no rethrow, so a recoverable error does not stop the parse.
    	DebugLog.log("MyDefaultHandler", "[error] Line"+"\t"+e.getLineNumber());
	    DebugLog.log("MyDefaultHandler", "[error] Character:"+"\t"+e.getColumnNumber()); //代碼單位
	    DebugLog.log("MyDefaultHandler", "[error] Message:"+"\t"+e.getMessage());
    }

    @Override
    public final void fatalError(SAXParseException e) {
    	// Only logs. A SAX parser need not continue after a fatal error, even though nothing is
    	// thrown here.
    	DebugLog.log("MyDefaultHandler", "[fatalError] Line:"+"\t"+e.getLineNumber());
    	DebugLog.log("MyDefaultHandler", "[fatalError] Character:"+"\t"+e.getColumnNumber()); //代碼單位
    	DebugLog.log("MyDefaultHandler", "[fatalError] Message:"+"\t"+e.getMessage());
    }
}
