/*
 * Checked exception for SSDP packet errors that records the source class name and an ErrorCode.
 */
package com.torletro.dms.spark.ssdp;

public final class SsdpException extends Exception {
	ErrorCode errorCode;
	String source;
	
	public SsdpException(String source, ErrorCode code, String desc) {
		super(desc);
		this.source    = source;
		this.errorCode = code;
	}
}
