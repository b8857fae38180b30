/*
 * Failure kinds in SSDPException: setHeader raises INVALID_ARGUEMENT, request parsing BAD_REQUEST.
 */
package com.torletro.dmr.spark.ssdp;

public enum ErrorCode {
	OK,
	UNKNOWN,
	INVALID_ARGUEMENT,
	BAD_REQUEST,
	NO_AVAILABLE_ADDRESS,
}
