/*
 * Status codes that SsdpException carries to classify a failure.
 */
package com.torletro.dms.spark.ssdp;

public enum ErrorCode {
	// 0
	OK,

	// 1
	UNKNOWN,

	// 2
	INVALID_ARGUEMENT,

	// 3
	BAD_REQUEST,

	// 4
	NO_AVAILABLE_ADDRESS,

}
