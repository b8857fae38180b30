/*
 * Checked exception that pairs a message with the raising class's tag and an ErrorCode.
 */
package com.torletro.dmr.spark.ssdp;

public final class SSDPException extends Exception {
    ErrorCode code;
    String tag;

    public SSDPException(String t, ErrorCode c, String message) {
	super(message);
	this.tag = t;
	this.code = c;
    }
}
