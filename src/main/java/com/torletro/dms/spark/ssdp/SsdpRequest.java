/*
 * Parses an SSDP request and requires its start line to have at least three whitespace-separated
 * tokens, stored as method, URI and version. Otherwise the constructor throws BAD_REQUEST.
 */
package com.torletro.dms.spark.ssdp;

import java.util.StringTokenizer;

import com.torletro.dms.spark.util.Log2;

public final class SsdpRequest extends SsdpPacket {
	private String method, uri, version;

	/**
	 * Used to build outgoing packets, such as NOTIFY messages.
	 */
	public SsdpRequest() {

	}

	public SsdpRequest(String packetString) throws SsdpException {
		super(packetString);

		// startLine is null when parsing found no CRLF, for example a packet of only "M-SEARCH *
		// HTTP/1.1".
		if(startLine == null || startLine.length() == 0) {
			Log2.warn("SSDPRequest", "[parseStatusLine] missing status line!");
			throw new SsdpException("SSDPRequest", ErrorCode.BAD_REQUEST, "missing status line");
		}
		StringTokenizer st = new StringTokenizer(startLine);
		if(st.hasMoreTokens()){
			method = st.nextToken();
		}
		else{
			Log2.warn("SSDPRequest", "[parseStatusLine] bad status line!");
			throw new SsdpException("SSDPRequest", ErrorCode.BAD_REQUEST, "bad status line");
		}
		if(st.hasMoreTokens()){
			uri = st.nextToken();
		}
		else{
			Log2.warn("SSDPRequest", "[parseStatusLine] bad status line!");
			throw new SsdpException("SSDPRequest", ErrorCode.BAD_REQUEST, "bad status line");
		}
		if(st.hasMoreTokens()){
			version = st.nextToken();
		}
		else{
			Log2.warn("SSDPRequest", "[parseStatusLine] bad status line!");
			throw new SsdpException("SSDPRequest", ErrorCode.BAD_REQUEST, "bad status line");
		}
	}



}
