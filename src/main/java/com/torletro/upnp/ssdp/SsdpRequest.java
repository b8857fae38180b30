/*
 * Parses an SSDP message and requires at least three whitespace-separated tokens in its start
 * line, kept as method, target and version; extra tokens are ignored. Otherwise it throws
 * BAD_REQUEST. "HTTP/1.1 200 OK" gives method "HTTP/1.1", target "200" and version "OK", while
 * "HTTP/1.1 200" throws. The no-argument constructor leaves all three null.
 */
package com.torletro.upnp.ssdp;

import java.util.StringTokenizer;

public final class SsdpRequest extends SsdpPacket {

	public SsdpRequest() {
	}

	public SsdpRequest(String aData) throws SsdpException {
		super(aData);

		if ((this.startLine == null) || (this.startLine.length() == 0)) {
			throw new SsdpException("SSDPRequest",
					SsdpErrorCode.BAD_REQUEST, "missing status line");
		}
		StringTokenizer token = new StringTokenizer(this.startLine);
		if (!token.hasMoreTokens()) {
			throw new SsdpException("SSDPRequest",
					SsdpErrorCode.BAD_REQUEST, "bad status line");
		}
		this.method = token.nextToken();
		if (!token.hasMoreTokens()) {
			throw new SsdpException("SSDPRequest",
					SsdpErrorCode.BAD_REQUEST, "bad status line");
		}
		this.target = token.nextToken();
		if (!token.hasMoreTokens()) {
			throw new SsdpException("SSDPRequest",
					SsdpErrorCode.BAD_REQUEST, "bad status line");
		}
		this.version = token.nextToken();
	}

	private String method;
	private String target;
	private String version;
}
