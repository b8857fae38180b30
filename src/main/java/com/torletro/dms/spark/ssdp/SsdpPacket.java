/*
 * Holds an HTTP-style SSDP message as a start line plus a header map. It can parse the message
 * from CRLF-delimited text or render it back to that text. SsdpRequest and SsdpResponse build on
 * this.
 */
package com.torletro.dms.spark.ssdp;

import java.util.HashMap;
import java.util.Map;

import com.torletro.dms.spark.util.Log2;

public class SsdpPacket {

	protected String startLine = null;
	/**
	 * Keys are unordered, so toPacketString emits headers in no fixed order. Setting a name again
	 * replaces its value.
	 */
	private HashMap<String, String> headers = new HashMap<String, String>();

	public SsdpPacket() {
	}

	public SsdpPacket(String packetString) {
		parse(packetString);
	}

	/**
	 * Reads the start line up to the first CRLF, then one "Name: value" header per CRLF-ended
	 * line, uppercasing the name and trimming both sides. Parsing stops at a line with no colon or
	 * a leading colon, such as the blank line ending the headers. It also stops when no CRLF
	 * follows. Text without a CRLF, or starting with one, leaves startLine null.
	 */
	private void parse(String packetString) {
		int lineBeginPos = 0;
		int lineEndPos = packetString.indexOf("\r\n", lineBeginPos);
		if(lineEndPos <= 0) return;

		startLine = packetString.substring(lineBeginPos, lineEndPos);
		lineBeginPos = lineEndPos + 2;
		int packetLength = packetString.length();
		while(lineBeginPos < packetLength) {
			lineEndPos = packetString.indexOf("\r\n", lineBeginPos);
			// The line end position should be greater than zero
			if(lineEndPos <= 0) {
				break;
			}
			String line = packetString.substring(lineBeginPos, lineEndPos);
			int colonPos = line.indexOf(':');
			if(colonPos <= 0) return;

			try {
				String header = line.substring(0, colonPos).trim().toUpperCase();
				String value = line.substring(colonPos+1, line.length()).trim();
				setHeader(header, value);
			} catch (SsdpException e) {
				Log2.printException("SSDPPacket", e);
			}

			lineBeginPos = lineEndPos + 2;
		}
	}

	/**
	 * A null start line becomes an empty first line. A final blank line closes the header block.
	 */
	public final String toPacketString() {
		StringBuilder sb = startLine == null? new StringBuilder() : new StringBuilder(startLine);
		sb.append("\r\n");


		for(Map.Entry<String, String> header : headers.entrySet()) {
			sb.append(header.getKey()).append(":")
			.append(header.getValue()).append("\r\n");
		}
		sb.append("\r\n") ;
		return sb.toString();
	}

	/**
	 * Lookup is case-sensitive and parsed names are uppercase, so callers pass uppercase names. A
	 * missing name yields "", never null.
	 */
	public final String getHeader(String name) {
		if(headers.get(name) == null) {
			return "";
		}
		return headers.get(name);
	}

	public final void setHeader(String name, String value) throws SsdpException {
		if(name == null || name.length() == 0) {
			throw new SsdpException("SSDPPacket", ErrorCode.INVALID_ARGUEMENT, "Invalid argument: name");
		}
		headers.put(name, value);
	}

	public final String getStartLine() {
		return startLine;
	}

	public final void setStartLine(String startLine) {
		this.startLine = startLine;
	}


}
