/*
 * Checked SSDP error carrying a source name and an SsdpErrorCode.
 */
package com.torletro.upnp.ssdp;

public final class SsdpException extends Exception {

	public SsdpException(String source, SsdpErrorCode code, String description) {
		super(description);
		this.source = source;
		this.code = code;
	}

	String source;
	SsdpErrorCode code;

}
