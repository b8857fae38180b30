/*
 * Answers the renderer's HTTP traffic. startServer binds an HttpServer to the HostInterface
 * address, registers this handler as its listener and runs the server on its own thread;
 * streamingRequestReceived then serves description XML for GET and HEAD, sends SOAP POSTs to one
 * of three services by control path, and handles event subscribe, renew and unsubscribe by event
 * path. The engine is static and shared with DmrController: the constructor sets it, stopDMR
 * clears it, and every request branch checks it for null. getHostAddress and getPortString give
 * DmrController the bound socket for its root URL and Location.
 */
package com.torletro.dmr.avtransport;

import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.http.HttpRequestListener;
import com.torletro.dms.spark.http.HttpResponse;
import com.torletro.dms.spark.http.HttpServer;
import com.torletro.dms.spark.soap.SoapResponse;
import com.torletro.dms.spark.upnp.UpnpUtil;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.event.Subscriber;
import com.torletro.dms.spark.upnp.event.SubscriptionRequest;
import com.torletro.dms.spark.upnp.event.SubscriptionResponse;
import com.torletro.upnp.util.DebugLog;
import com.torletro.upnp.util.HostInterface;
import com.torletro.jsbridge.WebViewBridge;

import java.net.URL;

final class UpnpHttpServerHandler implements HttpRequestListener {
    /**
     * startServer returns noneCode (0) when there is no address, successCode (1) when the server
     * is running, and failureCode (-1) when opening or starting throws.
     */
    public final int failureCode;
    /**
     * Static so that DmrController.stopDMR can clear it; each new handler overwrites it.
     */
    static DmrEngine engine = null;
    private WebViewBridge bridge = null;
    HttpServer server = null;

    public final int noneCode = 0;
    public final int successCode = 1;

    public UpnpHttpServerHandler(WebViewBridge webViewBridge,
                                 DmrEngine dmrEngine) {
        this.failureCode = -1;
        this.server = new HttpServer();
        this.bridge = webViewBridge;
        engine = dmrEngine;
    }

    /**
     * Binds to HostInterface.getAddress(); the listener is added and the thread started only after
     * open succeeds, and any exception along the way becomes failureCode.
     */
    public final int startServer() {
        int i = this.successCode;
        try {
            if (HostInterface.countAddresses() == 0) {
                DebugLog.info("UPnPHttpServer", "[startHttpServer] No available network interface!");
                return this.noneCode;
            }
            this.server.open(HostInterface.getAddress());
            this.server.listeners.add(this);
            HttpServer httpServer = this.server;
            // serve requests on a thread named after the bound socket
            StringBuffer threadName = new StringBuffer("Cyber.HTTPServer/").append(httpServer.serverSocket.getLocalSocketAddress());
            httpServer.thread = new Thread(httpServer, threadName.toString());
            httpServer.thread.start();
            return i;
        } catch (Exception e) {
            DebugLog.info("UPnPHttpServer", "[startHttpServer] exception: " + e.getMessage());
            return this.failureCode;
        }
    }

    public final String getHostAddress() {
        // Returns an empty string before the server is bound, so a Location built from it would
        // have no host.
        if (this.server.bindAddress == null) {
            return "";
        }
        return this.server.bindAddress.getHostAddress().toString();
    }

    public final String getPortString() {
        return Integer.toString(this.server.bindPort);
    }

    @Override
    public final void streamingRequestReceived(HttpRequest request) {
        UPnPServiceBase uPnPServiceBase;
        // The root path returns the device description and any other path a service description;
        // an empty result, which is also what happens with no engine, gets 400.
        if (request.isMethod("GET") || request.isHeadRequest()) {
            String uri = request.getUri();
            DebugLog.info("UPnPHttpServer", "[httpGetRequestRecieved] uri = " + String.valueOf(uri));
            if (uri == null) {
                request.returnResponse(400);
                return;
            }
            byte[] readDescriptionResource;
            if (engine != null) {
                if (DmrEngine.isRootPath(uri)) {
                    readDescriptionResource = DmrEngine.readDescription();
                } else {
                    readDescriptionResource = DmrEngine.readDescriptionResource(uri);
                }
            } else {
                readDescriptionResource = new byte[0];
            }
            if (readDescriptionResource.length == 0) {
                request.returnResponse(400);
                return;
            }
            HttpResponse response = new HttpResponse();
            response.setContentType("text/xml; charset=\"utf-8\"");
            response.statusCode = 200;
            response.setContent(readDescriptionResource, true);
            if (!request.post(response)) {
                DebugLog.info("UPnPHttpServer", "[httpGetRequestRecieved] Send response error!");
            }
        } else if (request.isMethod("POST")) {
            // SOAP calls need the SOAPACTION header; with no engine such a request gets no
            // response from this method.
            if (request.hasHeader("SOAPACTION")) {
                if (engine != null) {
                    String controlUri = request.getUri();
                    // The leading slash is dropped before matching, so
                    // /MediaRenderer_AVTransport/control becomes
                    // MediaRenderer_AVTransport/control; a query string or extra path makes the
                    // match fail and gives 400.
                    String substring = controlUri.substring(1, controlUri.length());
                    if (substring.equals("MediaRenderer_AVTransport/control")) {
                        uPnPServiceBase = DmrEngine.avTransport;
                    } else if (substring.equals("MediaRenderer_ConnectionManager/control")) {
                        uPnPServiceBase = DmrEngine.connectionManager;
                    } else if (substring.equals("MediaRenderer_RenderingControl/control")) {
                        uPnPServiceBase = DmrEngine.renderingControl;
                    } else {
                        uPnPServiceBase = null;
                    }
                    if (uPnPServiceBase == null) {
                        HttpResponse response2 = new SoapResponse();
                        response2.statusCode = 400;
                        request.post(response2);
                        return;
                    }
                    // From here the matched service handles the action built from this request.
                    uPnPServiceBase.executeAction(new ActionRequest(request));
                    return;
                }
                return;
            }
            request.returnResponse(400);
        } else if (request.isMethod("SUBSCRIBE") || request.isUnsubscribeRequest()) {
            // The same event paths select the service for subscribe, renew and unsubscribe; with
            // no engine the request gets no response here.
            SubscriptionRequest subRequest = new SubscriptionRequest(request);
            if (engine != null) {
                String eventUri = subRequest.getUri();
                String substring2 = eventUri.substring(1, eventUri.length());
                if (substring2.equals("MediaRenderer_AVTransport/event")) {
                    uPnPServiceBase = DmrEngine.avTransport;
                } else if (substring2.equals("MediaRenderer_ConnectionManager/event")) {
                    uPnPServiceBase = DmrEngine.connectionManager;
                } else if (substring2.equals("MediaRenderer_RenderingControl/event")) {
                    uPnPServiceBase = DmrEngine.renderingControl;
                } else {
                    uPnPServiceBase = null;
                }
                Subscriber sub;
                if (uPnPServiceBase == null) {
                    subRequest.returnResponse(400);
                } else if (subRequest.hasCallback() || subRequest.hasSid()) {
                    long timeout;
                    String sid;
                    // Unsubscribe is checked first, so it is always handled by SID, whatever other
                    // headers the request carries.
                    if (subRequest.isUnsubscribeRequest()) {
                        sub = uPnPServiceBase.getSubscriber(subRequest.getSid());
                        if (sub == null) {
                            DmrEngine.sendPreconditionFailed(subRequest);
                            return;
                        }
                        uPnPServiceBase.removeSubscriber(sub);
                        SubscriptionResponse unsubscribeResponse = new SubscriptionResponse();
                        unsubscribeResponse.statusCode = 200;
                        subRequest.post(unsubscribeResponse);
                    } else if (subRequest.hasCallback()) {
                        String callback = subRequest.getCallback();
                        // The callback is parsed first only to reject a malformed URL before any
                        // subscriber is created.
                        try {
                            new URL(callback);
                        } catch (Exception e2) {
                            DmrEngine.sendPreconditionFailed(subRequest);
                            return;
                        }
                        timeout = subRequest.getTimeout();
                        sid = UpnpUtil.createSid();
                        sub = new Subscriber();
                        sub.deliveryUrl = callback;
                        try {
                            URL url = new URL(callback);
                            sub.deliveryHost = url.getHost();
                            sub.deliveryPath = url.getPath();
                            // URL.getPort returns -1 when the callback names no port.
                            sub.deliveryPort = url.getPort();
                        } catch (Exception e3) {
                        }
                        sub.timeout = timeout;
                        sub.sid = sid;
                        uPnPServiceBase.addSubscriber(sub);
                        SubscriptionResponse subscribeResponse = new SubscriptionResponse();
                        subscribeResponse.statusCode = 200;
                        subscribeResponse.setSid(sid);
                        subscribeResponse.setTimeout(timeout);
                        // The subscription response with its SID and timeout is posted before the
                        // initial notify of all state variables to the new subscriber.
                        subRequest.post(subscribeResponse);
                        uPnPServiceBase.notifyAllStateVariables(sub);
                    } else if (subRequest.hasSid()) {
                        // A renewal needs a known SID; the requested timeout replaces the old one
                        // before renew is called.
                        sid = subRequest.getSid();
                        sub = uPnPServiceBase.getSubscriber(sid);
                        if (sub == null) {
                            DmrEngine.sendPreconditionFailed(subRequest);
                            return;
                        }
                        timeout = subRequest.getTimeout();
                        sub.timeout = timeout;
                        sub.renew();
                        SubscriptionResponse renewResponse = new SubscriptionResponse();
                        renewResponse.statusCode = 200;
                        renewResponse.setSid(sid);
                        renewResponse.setTimeout(timeout);
                        subRequest.post(renewResponse);
                    } else {
                        DmrEngine.sendPreconditionFailed(subRequest);
                    }
                } else {
                    DmrEngine.sendPreconditionFailed(subRequest);
                }
            }
        } else {
            // Any other HTTP method gets 400.
            request.returnResponse(400);
        }
    }
}
