package com.torletro.upnp.ssdp;

/**
 * Error categories stored in SsdpException.code next to the free-text description.
 */
public enum SsdpErrorCode {
	OK, // No Errors
	UNKNOWN, // Unknown Error
	INVALID_ARGUEMENT, // Invalid Arguments
	BAD_REQUEST, // Invalid SSDP Request
	NO_AVAILABLE_ADDRESS // Unavailable Address
}
