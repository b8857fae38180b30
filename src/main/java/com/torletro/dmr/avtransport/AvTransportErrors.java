/*
 * Defines the AVTransport error codes the service returns and maps each one to a fixed English
 * message. Any code without a constant here is passed on to the generic UPnP error descriptions.
 */
package com.torletro.dmr.avtransport;

import com.torletro.dms.spark.upnp.UpnpError;

final class AvTransportErrors {
  /**
   * Nested holder for the message lookup. It keeps no state, so describeError can be called from
   * any thread.
   */
  public static final class ErrorMessages {
    /**
     * The switch matches the constants below exactly. A code that has no constant here, such as
     * 713 or 402, reaches the default branch instead.
     */
    public static String describeError(int error) {
      switch (error) {
        case AvTransportErrors.TRANSITION_NOT_AVAILABLE:
          return "Immediate transition from current transport state to desired transport state is not supported.";

        case AvTransportErrors.NO_CONTENT:
          return "Media does not contain any content that can be played.";

        case AvTransportErrors.READ_ERROR:
          return "The media cannot be read because of dust/scratch.";

        case AvTransportErrors.PLAY_FORMAT_NOT_SUPPORTED:
          return "The storage format is not supported by this device for playback.";

        case AvTransportErrors.TRANSPORT_LOCKED:
          return "The transport is \"hold locked\".";

        case AvTransportErrors.WRITE_ERROR:
          return "The media cannot be written because of dust/scratch.";

        case AvTransportErrors.MEDIA_PROTECTED:
          return "The media is write protected or not writable.";

        case AvTransportErrors.REC_FORMAT_NOT_SUPPORTED:
          return "The storage format is not supported by this device for recording.";

        case AvTransportErrors.MEDIA_FULL:
          return "No free space on media.";

        case AvTransportErrors.SEEKMODE_NOT_SUPPORTED:
          return "Seek mode not supported.";

        case AvTransportErrors.ILLEGAL_SEEK_TARGET:
          return "Illegal seek target.";

        case AvTransportErrors.PLAYMODE_NOT_SUPPORTED:
          return "Unsupported play mode.";

        case AvTransportErrors.ILLEGAL_MIME_TYPE:
          return "The specified resource has a mime-type that is unsupported.";

        case AvTransportErrors.ALREADY_BEING_PLAYED:
          return "Resources is already being played by other means.";

        case AvTransportErrors.NETWORK_RESOURCE_NOT_FOUND:
          return "The specified resource could not be found on the UPNP network.";

        case AvTransportErrors.PLAYSPEED_NOT_SUPPORTED:
          return "The specified play speed is not supported.";

        case AvTransportErrors.INVALID_INSTANCE_ID:
          return "Specified instance ID does not exist.";

        case AvTransportErrors.URI_TOO_LONG:
          return "The specified URI is exceeds the URI length supported by this device.";

        case AvTransportErrors.LOGIC_ERROR:
          return "Logic error encountered in implementation.";

        default:
          // Any other code is described by the generic UPnP control errors.
          return UpnpError.getDescription(error);
      }
    }
  }

  /**
   * AvTransportService writes 701, 705, 710 and 711 as plain numbers rather than through these
   * names, so their values must stay as they are. Codes 701 to 712 run without a gap; the list
   * then resumes at 714.
   */
  public static final int TRANSITION_NOT_AVAILABLE = 701;
  public static final int NO_CONTENT = 702;
  public static final int READ_ERROR = 703;
  public static final int PLAY_FORMAT_NOT_SUPPORTED = 704;
  public static final int TRANSPORT_LOCKED = 705;
  public static final int WRITE_ERROR = 706;
  public static final int MEDIA_PROTECTED = 707;
  public static final int REC_FORMAT_NOT_SUPPORTED = 708;
  public static final int MEDIA_FULL = 709;
  public static final int SEEKMODE_NOT_SUPPORTED = 710;
  public static final int ILLEGAL_SEEK_TARGET = 711;
  public static final int PLAYMODE_NOT_SUPPORTED = 712;
  public static final int ILLEGAL_MIME_TYPE = 714;
  public static final int ALREADY_BEING_PLAYED = 715;
  public static final int NETWORK_RESOURCE_NOT_FOUND = 716;
  public static final int PLAYSPEED_NOT_SUPPORTED = 717;
  public static final int INVALID_INSTANCE_ID = 718;
  /**
   * URI_TOO_LONG and LOGIC_ERROR sit outside the 7xx range, at 810 and 899, and each has its own
   * message above.
   */
  public static final int URI_TOO_LONG = 810;
  public static final int LOGIC_ERROR = 899;
}
