/*
 * Maps UPnP error codes to messages: 402, 701 and 718 get fixed texts here, and any other code
 * falls back to UpnpError.getDescription.
 */
package com.torletro.dmr.avtransport;

import com.torletro.dms.spark.upnp.UpnpError;

final class ErrorCodes {
	public static final class Messages {
		public static final String getErrorMessage(int code) {
	        switch (code) {
	        	case 402:
					return "Cannot specify unsupported channel.";
				case 701:
					return "Invalid preset name";
				case 718:
					return "Specified instance ID does not exist.";
				default: {
					return UpnpError.getDescription(code);
		        }
	    	}
		}
	}
}
