/*
 * Serves the three UPnP ConnectionManager actions and sets the base class's eventing fields. Each
 * action ignores most of its request and builds an ActionResponse by adding the argument objects
 * of static state variables. Because these variables are static, every instance shares them. A
 * value set through updateProtocolInfo is what a later GetCurrentConnectionInfo returns. Only the
 * three variables added in the constructor are registered in stateVars; the other seven are used
 * only as GetCurrentConnectionInfo output.
 */
package com.torletro.dms.server;

import com.torletro.jsbridge.WebViewBridge;

import java.util.Timer;

/**
 * UPnP AV ConnectionManager service.
 */
public final class ConnectionManagerService extends UpnpService {

    /**
     * Each variable wraps an argument object that the action methods add directly to their
     * responses.
     */
    private static final com.torletro.dms.spark.upnp.StateVariable sinkProtocolInfo =
            new com.torletro.dms.spark.upnp.StateVariable("SinkProtocolInfo", "Sink", "");

    /**
     * Comma-separated protocolInfo entries, each shaped
     * protocol:network:contentFormat:additionalInfo. GetProtocolInfo returns this list as the
     * Source argument.
     */
    private static final com.torletro.dms.spark.upnp.StateVariable sourceProtocolInfo =
            new com.torletro.dms.spark.upnp.StateVariable("SourceProtocolInfo", "Source", 
            		"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01,http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=01,http-get:*:image/png:DLNA.ORG_PN=PNG_LRG,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG,http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01,http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01,http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01,");

    /**
     * Its value "0" is the only connection ID that GetCurrentConnectionInfo accepts, because that
     * method compares the request's ConnectionID text with this value.
     */
    private static final com.torletro.dms.spark.upnp.StateVariable currentConnectionIds =
            new com.torletro.dms.spark.upnp.StateVariable("CurrentConnectionIDs", "ConnectionIDs", "0");

    /**
     * From here through connectionStatus, the variables never enter stateVars, so they appear only
     * in GetCurrentConnectionInfo responses.
     */
    private static final com.torletro.dms.spark.upnp.StateVariable currentRcsId = 
    		new com.torletro.dms.spark.upnp.StateVariable("CurrentConnectionIDs", "RcsID", "-1");

    private static final com.torletro.dms.spark.upnp.StateVariable avTransportId = 
    		new com.torletro.dms.spark.upnp.StateVariable("A_ARG_TYPE_AVTransportID", "AVTransportID", "-1");

    /**
     * Starts empty; updateProtocolInfo replaces its value for all instances.
     */
    private static final com.torletro.dms.spark.upnp.StateVariable protocolInfoArg = 
    		new com.torletro.dms.spark.upnp.StateVariable("A_ARG_TYPE_ProtocolInfo", "ProtocolInfo", "");

    private static final com.torletro.dms.spark.upnp.StateVariable peerConnectionManager = 
    		new com.torletro.dms.spark.upnp.StateVariable("A_ARG_TYPE_ConnectionManager", "PeerConnectionManager", "");

    private static final com.torletro.dms.spark.upnp.StateVariable peerConnectionId = 
    		new com.torletro.dms.spark.upnp.StateVariable("A_ARG_TYPE_ConnectionID", "PeerConnectionID", "-1");

    private static final com.torletro.dms.spark.upnp.StateVariable connectionDirection = 
    		new com.torletro.dms.spark.upnp.StateVariable("A_ARG_TYPE_Direction", "Direction", "Output");

    private static final com.torletro.dms.spark.upnp.StateVariable connectionStatus = 
    		new com.torletro.dms.spark.upnp.StateVariable("A_ARG_TYPE_ConnectionStatus", "Status", "Unknown");

    /**
     * The service type and the three relative URLs for the description, eventing and control
     * endpoints.
     */
    public static final String serviceType = "urn:schemas-upnp-org:service:ConnectionManager:1";

    public static final String SCPDURL = "MediaServer_ConnectionManager/scpd.xml";

    public static final String eventSubURL = "MediaServer_ConnectionManager/event";

    public static final String controlURL = "MediaServer_ConnectionManager/control";

    public ConnectionManagerService(final WebViewBridge webView, final DmsManager dmsManager) {
    	// The base class sets up shared state first, including stateVars, which the adds below
    	// rely on.
    	super(webView, dmsManager);
    	// Overrides the base-class eventing settings: a 200 ms minimum notify interval, the CMS
    	// event namespace prefix, a dedicated timer, and direct variables instead of LastChange.
    	super.minNotifyIntervalMs = 200;
    	super.eventPrefix = "urn:schemas-upnp-org:event-1-0/CMS/";
    	super.notifyTimer = new Timer("RCS Eventing Timer");
        super.useLastChange = false;
        
        // Registration order: sink, source, then connection IDs.
        stateVars.add(sinkProtocolInfo);
        stateVars.add(sourceProtocolInfo);
        stateVars.add(currentConnectionIds);
    }

    /**
     * The request is not read; the response always carries Source then Sink, in that order.
     */
    public final ActionResponse GetProtocolInfo(final com.torletro.dms.spark.upnp.ArgumentList request) {
    	final ActionResponse response = new ActionResponse();
        response.detail.add(sourceProtocolInfo.argument);
        response.detail.add(sinkProtocolInfo.argument);
        return response;
    }

    public final ActionResponse GetCurrentConnectionIDs(final com.torletro.dms.spark.upnp.ArgumentList request) {
    	final ActionResponse response = new ActionResponse();
        response.detail.add(currentConnectionIds.argument);
        return response;
    }

    /**
     * Either rejects the request or returns a fixed set of seven arguments for the single known
     * connection.
     */
    public final ActionResponse GetCurrentConnectionInfo(final com.torletro.dms.spark.upnp.ArgumentList request) {
        final ActionResponse response = new ActionResponse();
        // Exactly one input argument is required; any other count yields status 402 with no
        // message and no detail.
        if (request.size() != 1) {
            response.status = 402;
            return response;
        }
        // Compares text exactly: "0" matches the initial value, while "1" or " 0" falls through to
        // status 706.
        if (!request.getArgument("ConnectionID").getValue().text.equals(currentConnectionIds.argument.getValue().text)) {
            response.status = 706;
            // Status is 706 at this point, so the switch picks "Invalid connection reference.".
            // Other codes in 701–707 map to their own texts, and codes outside that range go to
            // UpnpError.getDescription.
            int status = response.status;
            String description;
            if (status != 800) {
                switch (status) {
                    case 701:
                        description = "Invalid protocolInfo string specified.";
                        break;
                    case 702:
                        description = "The direction of the stream is not compatible with the specified protocolInfo string.";
                        break;
                    case 703:
                        description = "Cannot allocate the connection for network reasons.";
                        break;
                    case 704:
                        description = "Current settings or state prevent the connection from being created.";
                        break;
                    case 705:
                        description = "Current settings/configuration do not allow the caller to call this method.";
                        break;
                    case 706:
                        description = "Invalid connection reference.";
                        break;
                    case 707:
                        description = "The specified network in the protocolInfo string is not accessible by this desvice.";
                        break;
                    default:
                        description = com.torletro.dms.spark.upnp.UpnpError.getDescription(status);
                        break;
                }
            } else {
                description = "Not a UPnP-AV standard error - indicates an unintended logic error.";
            }
            // On this error path, detail stays empty.
            response.message = description;
            return response;
        }
        // The arguments are added in this fixed order: RcsID, AVTransportID, ProtocolInfo,
        // PeerConnectionManager, PeerConnectionID, Direction, Status.
        response.detail.add(currentRcsId.argument);
        response.detail.add(avTransportId.argument);
        response.detail.add(protocolInfoArg.argument);
        response.detail.add(peerConnectionManager.argument);
        response.detail.add(peerConnectionId.argument);
        response.detail.add(connectionDirection.argument);
        response.detail.add(connectionStatus.argument);
        return response;
    }

    public final void updateProtocolInfo(final String protocolInfo) {
    	protocolInfoArg.setValue(protocolInfo);
    }
}
