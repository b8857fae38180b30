package com.torletro.dmr.spark.ssdp;

import com.torletro.upnp.util.DebugLog;
import java.util.HashMap;
import java.util.Map;

/**
 * A generic SSDP data.
 */
public class SSDPPacket {

    /** The start line. */
    protected String startLine = null;

    /** The headers. */
    private HashMap<String, String> headers = new HashMap<String, String>();

    /**
     * Instantiates a new SSDP packet.
     */
    public SSDPPacket() {
    }

    /**
     * Instantiates a new SSDP packet, parse the headers of the given packet
     * data.
     * 
     * @param packet
     *            the packet, a string conforms HTTP protocol
     */
    public SSDPPacket(String packet) {
	parseHeaders(packet);
    }

    /**
     * Parses the headers of the given conforms HTTP packet
     * 
     * @param packet
     *            the packet
     */
    private void parseHeaders(String packet) {
	// parse start line
	int lineEndPosition = packet.indexOf("\r\n");
	// A missing line break, or one at index 0, leaves startLine null and no headers.
	if (lineEndPosition <= 0) {
	    return;
	}
	startLine = packet.substring(0, lineEndPosition);

	// parse headers
	int headerStartPos = lineEndPosition + 2;
	int length = packet.length();
	while (headerStartPos < length) {
	    lineEndPosition = packet.indexOf("\r\n", headerStartPos);
	    // A last header line without a trailing CRLF is dropped.
	    if (lineEndPosition <= 0) {
		break;
	    }
	    String line = packet.substring(headerStartPos, lineEndPosition);
	    headerStartPos = lineEndPosition + 2;

	    int colon = line.indexOf(':');
	    // The first line without a colon, including the blank line before a body, stops parsing.
	    if (colon <= 0) {
		return;
	    }

	    try {
		// Names are upper-cased so getHeader needs upper-case names; a repeated name keeps the
		// last value.
		String name = line.substring(0, colon).trim().toUpperCase();
		String value = line.substring(colon + 1, line.length()).trim();
		setHeader(name, value);
	    } catch (SSDPException e) {
		DebugLog.logException("SSDPPacket", e);
	    }
	}
    }

    /**
     * Serialize. Convert the whole structure of the packet as a raw string
     * format.
     * 
     * @return the string
     */
    public final String serialize() {
	StringBuilder builder;
	if (startLine == null)
	    builder = new StringBuilder();
	else
	    builder = new StringBuilder(startLine);

	builder.append("\r\n");

	// HashMap order, so header order in the output is not fixed.
	for (Map.Entry<String, String> entry : headers.entrySet()) {
	    builder.append(entry.getKey());
	    builder.append(":");
	    builder.append(entry.getValue());
	    builder.append("\r\n");
	}

	// Blank line ends the header block; a null start line yields an empty first line.
	builder.append("\r\n");
	return builder.toString();
    }

    /**
     * Gets the header.
     * 
     * @param name
     *            the name
     * @return the header, or an empty string if it is not set
     */
    public final String getHeader(String name) {
	// A header that was set with a null value also reads back as "".
	if (headers.get(name) == null)
	    return "";
	else
	    return headers.get(name);
    }

    /**
     * Sets the header.
     * 
     * @param name
     *            the name
     * @param value
     *            the value
     * @throws SSDPException
     *             if the name is null or empty
     */
    public final void setHeader(String name, String value) throws SSDPException {
	if (name == null || name.length() == 0) {
	    throw new SSDPException("SSDPPacket", ErrorCode.INVALID_ARGUEMENT,
		    "Invalid argument: name");
	}

	headers.put(name, value);
    }

    /**
     * Gets the start line.
     * 
     * @return the start line
     */
    public final String getStartLine() {
	return startLine;
    }

    /**
     * Sets the start line.
     * 
     * @param startLine
     *            the new start line
     */
    public final void setStartLine(String startLine) {
	this.startLine = startLine;
    }
}
