/*
 * Holds an SSDP message as a start line plus a map of headers, parsed from CRLF-separated text and
 * written back by serialize. Parsed header names are trimmed and uppercased, and getHeader looks
 * keys up exactly, so callers pass uppercase names. serialize emits headers in HashMap order, not
 * the order received.
 */
package com.torletro.upnp.ssdp;

import com.torletro.upnp.util.DebugLog;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SsdpPacket {

	public SsdpPacket() {
		this.startLine = null;
		this.headers = new HashMap<String, String>();
	}

	public SsdpPacket(String aData) {
		this.startLine = null;
		this.headers = new HashMap<String, String>();
		parse(aData);
	}

	/**
	 * Nothing is parsed when the text has no CRLF or starts with one. Parsing stops at the first
	 * line without a colon, which includes the blank line after the headers, so any body is
	 * ignored. Parsing also stops at a final line lacking CRLF. For "M-SEARCH * HTTP/1.1\r\nHOST:
	 * x\r\n\r\n" it yields header HOST = "x". A repeated header keeps its last value.
	 */
	private void parse(String aData) {
		int startPos = 0;
		int endPos = aData.indexOf("\r\n");
		if (endPos <= 0) {
			return;
		}
		this.startLine = aData.substring(0, endPos);
		startPos = endPos + 2;
		int length = aData.length();
		while (startPos < length) {
			endPos = aData.indexOf("\r\n", startPos);
			if (endPos <= 0) {
				break;
			}
			int pos = aData.indexOf(':', startPos);
			if ((pos <= startPos) || (pos >= endPos)) {
				return;
			}
			String name = aData.substring(startPos, pos);
			try {
				setHeader(name.trim().toUpperCase(Locale.US),
						aData.substring(pos + 1, endPos).trim());
			} catch (SsdpException e) {
				DebugLog.warnException("SSDPPacket", e);
			}
			startPos = endPos + 2;
		}
	}

	public final String serialize() {
		// A null start line produces an empty first line; headers are written as NAME:value with
		// no space.
		StringBuilder out = this.startLine == null ? new StringBuilder()
				: new StringBuilder(this.startLine);
		out.append("\r\n");
		for (Map.Entry<String, String> entry : this.headers.entrySet()) {
			out.append(entry.getKey()).append(":").append(entry.getValue())
					.append("\r\n");
		}
		out.append("\r\n");

		return out.toString();
	}

	public final String getHeader(String aHeaderName) {
		return this.headers.get(aHeaderName);
	}

	public final void setHeader(String aHeaderName, String aHeaderValue)
			throws SsdpException {
		// Only the name is checked; a null value is stored as is.
		if ((aHeaderName == null) || (aHeaderName.length() == 0)) {
			throw new SsdpException("SSDPPacket",
					SsdpErrorCode.INVALID_ARGUEMENT, "Invalid argument: name");
		}

		this.headers.put(aHeaderName, aHeaderValue);
	}

	public final String getStartLine() {
		return this.startLine;
	}

	public final void setStartLine(String aStartLine) {
		this.startLine = aStartLine;
	}

	protected String startLine;
	public HashMap<String, String> headers;
}
