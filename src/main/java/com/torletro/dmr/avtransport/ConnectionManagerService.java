/*
 * Serves the renderer's UPnP ConnectionManager actions from a fixed set of static StateVariable
 * objects. The constructor sets the inherited eventing settings and adds three variables to
 * stateVariables. Each action handler builds a new ActionResponse and copies the matching
 * variables' arguments into outputArguments in a fixed order. Only connection ID "0" is
 * recognised. Because the variables are static, updateProtocolInfo changes the value that every
 * instance reports from then on.
 */
package com.torletro.dmr.avtransport;

import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.UpnpError;
import com.torletro.jsbridge.WebViewBridge;
import java.util.Timer;

public final class ConnectionManagerService extends UPnPServiceBase {
    /**
     * The three URLs are relative paths with no leading slash; serviceType is the standard
     * ConnectionManager version 1 URN.
     */
    public static final String SCPDURL = "MediaRenderer_ConnectionManager/scpd.xml";
    public static final String controlURL = "MediaRenderer_ConnectionManager/control";
    public static final String eventSubURL = "MediaRenderer_ConnectionManager/event";
    public static final String serviceType = "urn:schemas-upnp-org:service:ConnectionManager:1";

    /**
     * Comma-separated protocolInfo entries, each of the four-field form protocol:network:MIME
     * type:extra, where DLNA.ORG_PN names a DLNA profile and "*" matches anything; GetProtocolInfo
     * returns this text as is, so a new format is supported by appending one more entry of the
     * same form.
     */
    private static final StateVariable sinkProtocolInfo = new StateVariable("SinkProtocolInfo", "Sink", "rtsp-rtp-udp:*:audio/aac:DLNA.ORG_PN=AAC_ISO_320,rtsp-rtp-udp:*:video/vnd.dlna.mpeg-tts:*,http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320,http-get:*:audio/wav:*,http-get:*:audio/mpeg:DLNA.ORG_PN=MP3,http-get:*:image/bmp:*,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG_ICO,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM_ICO,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN,http-get:*:image/png:DLNA.ORG_PN=PNG_LRG,http-get:*:image/png:DLNA.ORG_PN=PNG_LRG_ICO,http-get:*:image/png:DLNA.ORG_PN=PNG_TN,http-get:*:video/mp4:*,http-get:*:video/3gpp:*,http-get:*:video/3gpp:DLNA.ORG_PN=AVC_3GPP_BL_QCIF15_AAC,http-get:*:video/3gpp:DLNA.ORG_PN=AVC_3GPP_BL_QCIF15_HEAAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_350,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_HEAAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_HEAAC_350,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_AAC_940,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_AAC_MULT5,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_HEAAC_L2,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF30_MPEG1_L3,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L12_CIF15_HEAAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L12_CIF15_HEAACv2,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L12_CIF15_HEAACv2_350,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L1B_QCIF15_HEAAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L1B_QCIF15_HEAACv2,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L2_CIF30_AAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L31_HD_AAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L32_HD_AAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_AAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_HEAAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L3_SD_AAC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_AAC_LC,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_AAC_MULT5,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_HEAAC_L2,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_HEAAC_L4,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_MPEG1_L3,");
    /**
     * Empty because a renderer only receives streams and offers none as a source.
     */
    private static final StateVariable sourceProtocolInfo = new StateVariable("SourceProtocolInfo", "Source", "");
    /**
     * The single connection ID; GetCurrentConnectionInfo compares the caller's ConnectionID text
     * against this value.
     */
    private static final StateVariable currentConnectionIds = new StateVariable("CurrentConnectionIDs", "ConnectionIDs", "0");
    private static final StateVariable rcsId  = new StateVariable("CurrentConnectionIDs", "RcsID", "0");
    private static final StateVariable avTransportId = new StateVariable("A_ARG_TYPE_AVTransportID", "AVTransportID", "0");
    private static final StateVariable protocolInfo = new StateVariable("A_ARG_TYPE_ProtocolInfo", "ProtocolInfo", "");
    private static final StateVariable peerConnectionManager = new StateVariable("A_ARG_TYPE_ConnectionManager", "PeerConnectionManager", "");
    /**
     * -1 is the ConnectionManager convention for having no known peer connection.
     */
    private static final StateVariable peerConnectionId = new StateVariable("A_ARG_TYPE_ConnectionID", "PeerConnectionID", "-1");
    /**
     * Fixed at "Input" since the renderer is on the receiving end of a stream.
     */
    private static final StateVariable direction = new StateVariable("A_ARG_TYPE_Direction", "Direction", "Input");
    private static final StateVariable status = new StateVariable("A_ARG_TYPE_ConnectionStatus", "Status", "Unknown");

    public ConnectionManagerService(WebViewBridge host, DmrEngine engine) {
        super(host, engine);
        this.minNotifyInterval = 200L;
        this.eventNamespace = "urn:schemas-upnp-org:event-1-0/CMS/";
        this.eventTimer = new Timer("RCS Eventing Timer");
        this.sendLastChange = false;
        // Only these three are added to stateVariables; in this class the other static variables
        // reach clients only as action output arguments.
        this.stateVariables.add(sinkProtocolInfo);
        this.stateVariables.add(sourceProtocolInfo);
        this.stateVariables.add(currentConnectionIds);
    }

    /**
     * args is not read; the output order is Source first, then Sink.
     */
    public final ActionResponse GetProtocolInfo(ArgumentList args) {
        ActionResponse response = new ActionResponse();
        response.outputArguments.add(sourceProtocolInfo.argument);
        response.outputArguments.add(sinkProtocolInfo.argument);
        return response;
    }

    /**
     * args is not read, so the reply is always the single ID list, currently "0".
     */
    public final ActionResponse GetCurrentConnectionIDs(ArgumentList args) {
        ActionResponse response = new ActionResponse();
        response.outputArguments.add(currentConnectionIds.argument);
        return response;
    }

    public final ActionResponse GetCurrentConnectionInfo(ArgumentList args) {
        ActionResponse response = new ActionResponse();
        String errorDescription;
        // 402 is the UPnP Invalid Args code, returned with no description when the call carries
        // anything other than exactly one argument.
        if(args.size() != 1) {
            response.errorCode = 402;
            return response;
        }
        // The comparison is on the exact text, so for example a ConnectionID of "1" or " 0" gets
        // error 706, while "0" falls through to the full reply.
        if(!args.getArgument("ConnectionID").getValue().text.equals(currentConnectionIds.argument.getValue().text)) {
            response.errorCode = 706;
            // Maps the error code to its text; with 706 set just above, the description becomes
            // "Invalid connection reference.", and codes not listed fall back to
            // UpnpError.getDescription.
            switch (response.errorCode) {
                case 701:
                    errorDescription = "Invalid protocolInfo string specified.";
                    break;
                case 702:
                    errorDescription = "The direction of the stream is not compatible with the specified protocolInfo string.";
                    break;
                case 703:
                    errorDescription = "Cannot allocate the connection for network reasons.";
                    break;
                case 704:
                    errorDescription = "Current settings or state prevent the connection from being created.";
                    break;
                case 705:
                    errorDescription = "Current settings/configuration do not allow the caller to call this method.";
                    break;
                case 706:
                    errorDescription = "Invalid connection reference.";
                    break;
                case 707:
                    errorDescription = "The specified network in the protocolInfo string is not accessible by this desvice.";
                    break;
                case 800:
                    errorDescription = "Not a UPnP-AV standard error - indicates an unintended logic error.";
                    break;
                default:
                    errorDescription = UpnpError.getDescription(response.errorCode);
                    break;
            }
            response.errorDescription = errorDescription;
            return response;
        }

        // Seven output arguments, added in this order and taken straight from the static
        // variables.
        response.outputArguments.add(rcsId.argument);
        response.outputArguments.add(avTransportId.argument);
        response.outputArguments.add(protocolInfo.argument);
        response.outputArguments.add(peerConnectionManager.argument);
        response.outputArguments.add(peerConnectionId.argument);
        response.outputArguments.add(direction.argument);
        response.outputArguments.add(status.argument);

        return response;
    }

    /**
     * The parameter shadows the field name, so the this. qualifier is what reaches the static
     * StateVariable; the new value shows up in the next GetCurrentConnectionInfo reply of every
     * instance.
     */
    public final void updateProtocolInfo(String protocolInfo) {
        this.protocolInfo.setValue(protocolInfo);
    }

}
