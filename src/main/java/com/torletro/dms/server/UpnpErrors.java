/*
 * Maps UPnP error codes to readable texts for SOAP error replies, giving five codes fixed messages
 * here and passing every other code to UpnpError.getDescription.
 */
package com.torletro.dms.server;

import com.torletro.dms.spark.upnp.UpnpError;

/**
 * UPnP Errors for HTTP soap response.
 */
final class UpnpErrors
{
  /**
   * The UPnP error messages.
   * 
   */
  public static final class UpnpErrorMessages
  {
    /**
     * For example, 710 returns the container message, while 402 falls through to the shared
     * description lookup.
     */
    public static final String describeError(final int upnpErrorCode) {
      switch(upnpErrorCode) {
        case 701:
          return "The specified ObjectID is invalid.";
        case 708:
          return "The search criteria specified is not supported or is invalid";
        case 709:
          return "The sort criteria specified is not supported or is invalid";
        case 710:
          return "The specified ContainerID is invalid or identifies an object that is not a container.";
        case 720:
          return "Cannot process the request.";
        default:
          // other codes use the generic descriptions
          return UpnpError.getDescription(upnpErrorCode);
      }
    }
  }
}
