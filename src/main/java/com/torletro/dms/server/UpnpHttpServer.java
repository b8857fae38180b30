/*
 * Receives every request from the embedded HTTP server and routes it by method. GET and HEAD
 * requests go either to media streaming or to the device description files. POST requests with a
 * SOAPACTION header go to a service's executeAction, SUBSCRIBE and UNSUBSCRIBE add, renew or
 * remove event subscribers, and any other method gets 400. startHttpServer must run first: it
 * creates the server, registers this object as a listener and starts the server's thread, and
 * stopHttpServer undoes that. The services are reached through static fields of DmsManager, and
 * the state string decides whether anything beyond LocalPlayTo requests is served.
 */
package com.torletro.dms.server;

import java.net.URL;
import java.net.URLDecoder;

import com.torletro.dms.spark.http.HttpParameter;
import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.http.HttpRequestListener;
import com.torletro.dms.spark.http.HttpResponse;
import com.torletro.dms.spark.http.ParameterList;
import com.torletro.dms.spark.soap.SoapResponse;
import com.torletro.dms.spark.upnp.UpnpUtil;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.event.Subscriber;
import com.torletro.dms.spark.upnp.event.Subscription;
import com.torletro.dms.spark.upnp.event.SubscriptionRequest;
import com.torletro.dms.spark.upnp.event.SubscriptionResponse;

/**
 * HTTP front end of the DMS, serving media contents and descriptions, SOAP control
 * actions and event subscriptions. While the DMS is stopped only LocalPlayTo
 * requests are accepted.
 */
final class UpnpHttpServer implements HttpRequestListener {
    
    // Constants
    public final int STARTED = 1;
    /**
     * Returned by startHttpServer when any exception is thrown during opening, registration or
     * thread start.
     */
    public final int FAILED = -1;
     
    /**
     * Returned when HostInterface reports no addresses, before any server object is created.
     */
    public final int NO_NETWORK = 0;
	
    /**
     * Static, so every instance shares the manager passed to the most recent constructor; this
     * class only tests it for null before serving GET, POST and subscription requests.
     */
    static DmsManager server = null;
	
    /**
     * Null until startHttpServer runs and null again once stopHttpServer runs; isOpened,
     * getHostAddress and getBindPort rely on that.
     */
    com.torletro.dms.spark.http.HttpServer httpServer = null;
    
	/**
	 * Compared against "Started" on each request; any other value restricts service to GET or HEAD
	 * requests carrying lpt=1.
	 */
	String state = "Stopped";
	
      
    public UpnpHttpServer(DmsManager m) {
         
        server = m;
			
    }

	/**
	 * Starts the UPnP HTTP server function.
	 *
	 * @return int  	1: STARTED  	-1: FAILED  	0: NO_NETWORK	
	 */
	public final int startHttpServer() {
		
	    try {
            
            // make sure we have available interface
            if (com.torletro.upnp.util.HostInterface.countAddresses() == 0) {
                
                // Nothing is created or opened on this path, so the method can simply be called
                // again once a network is available.
                com.torletro.dms.spark.util.Log2.error("UPnPHttpServer",
                        "[startHttpServer] No available network interface!");
                return NO_NETWORK;
            }
               
            // An existing server object is reused, with a warning logged, instead of being
            // replaced.
            if (httpServer == null) {
			
                httpServer = new com.torletro.dms.spark.http.HttpServer();
            }
            else {
			
                com.torletro.dms.spark.util.Log2.warning("UPnPHttpServer",
                        "m_httpServer is not null !!");
            }
                
			String address = com.torletro.upnp.util.HostInterface.getAddress();
            // Binds to the first address HostInterface reports; if open throws, the catch below
            // returns FAILED and the listener is never added.
            httpServer.open(address);
            httpServer.listeners.add(this);

            // Run the server on its own thread, named after the bound socket address.
            StringBuffer threadName = new StringBuffer("Cyber.HTTPServer/")
                    .append(httpServer.serverSocket.getLocalSocketAddress());
            httpServer.thread = new Thread(httpServer, threadName.toString());
            // The thread starts last, after this object is registered, so the first accepted
            // request already reaches streamingRequestReceived.
            httpServer.thread.start();
            return STARTED;
            
		} catch (Exception e) {
		    
            com.torletro.dms.spark.util.Log2.error("UPnPHttpServer",
                    "[startHttpServer] exception: " + e.getMessage());
            return FAILED;
		}
	}
        
    public final boolean isOpened() {
        // False both before startHttpServer and after stopHttpServer, because stop clears the
        // field.
        return httpServer != null && httpServer.isOpened();
    }

    /**
     * Closes the server socket; connections already being served finish on their own threads.
     */
    public final void stopHttpServer() throws java.io.IOException {
        if (httpServer != null) {
            // The listener is removed and the field cleared before closing, so from this point
            // getHostAddress returns "" and getBindPort returns "0", and close runs on the local
            // reference.
            httpServer.listeners.remove(this);
            com.torletro.dms.spark.http.HttpServer closing = httpServer;
            httpServer = null;
            closing.close();
        }
    }

    /**
     * Gets the binding address of the DMS service.
     *
     * @return java.lang.String  The IP address of the UPNP device,
     *              or an empty string if failed.
     */
    public final String getHostAddress() {
        
        if (httpServer == null) {
            
            com.torletro.dms.spark.util.Log2.warning("UPnPHttpServer",
                    "[getHostAddress] m_httpServer is null!!");
            // The same empty string is returned when the server has no bind address, so callers
            // cannot tell the two cases apart.
            return "";
        }
        
        if (httpServer.bindAddress == null) {
            
            return "";
        }
        
        return httpServer.bindAddress.getHostAddress().toString();
    }
    
    
    /**
     * Gets the binding port number of the DMS service.
     *
     * @return java.lang.String  The binding port number of the device.
     */
    public final String getBindPort() {
        
        if (httpServer == null) {
            
            com.torletro.dms.spark.util.Log2.warning("UPnPHttpServer", "[getBindPort] m_httpServer is null!!");
            // Returned as the string "0", not as a number.
            return "0";
        }

        return Integer.toString(httpServer.bindPort);
    }

    /**
     * Tells whether the given URI, raw or percent-decoded, contains a ".." path segment.
     */
    private static boolean hasParentSegment(String uri) {

        // If decoding throws, for example on a malformed percent escape, the raw string is checked
        // twice. Checking both forms catches "/a/%2E%2E/b", which decodes to "/a/../b".
        String decoded = uri;
        try {
            decoded = URLDecoder.decode(uri, "UTF-8");
        } catch (Exception e) {
        }
        return containsDotDot(uri) || containsDotDot(decoded);
    }

    private static boolean containsDotDot(String path) {

        // Splits on both forward slash and backslash, so "a\..\b" also matches; only a segment
        // that is exactly ".." counts, so "..." or "..x" do not.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Incoming HTTP request callback function. Handles content and description requests,
	 * SOAP control actions and event subscriptions.
	 * @param httpReq Http request from the client
     */
    @Override
    public final void streamingRequestReceived(HttpRequest httpReq) {

		
		/*
		 * If the DMS state is stopped, only LocalPlayTo protocol is allowed to connect.
		 */
		if (state.equals("Started") == false) {
			
			// Only GET and HEAD can qualify, so while stopped every POST and subscription request
			// is rejected.
			boolean useLocalPlayTo = false;
			
			if (httpReq.isGetRequest() || httpReq.isHeadRequest()) {
				
				/*
				 * LocalPlayTo requests carry lpt=1 in the query string.
				 * ex. http://localhost:39260/DSC02303.jpg?lpt=1
				 */
				ParameterList queries = new ParameterList();
				String httpUri = httpReq.getUri();
				
				if (httpUri != null) {
					
					// Parses the query by hand: i walks from each separator, and the loop ends
					// when indexOf('&') returns -1. For "/a.jpg?x=2&lpt=1", '?' is at 6, so key
					// "x" runs from 7 to the '=' at 8 and value "2" ends at the '&' at 10. Then
					// key "lpt" runs from 11 to 14 and value "1" ends at length 16.
					int i = httpUri.indexOf('?');
					
					if (i >= 0) {
						
						while (i > 0) {
							
							i++;
							int next = httpUri.indexOf('&', i);
							int end = (next > 0) ? next : httpUri.length();
							int j = httpUri.indexOf('=', i);
							// An '=' that belongs to a later parameter, or no '=' at all, makes
							// the whole segment the key with an empty value; values are not
							// percent-decoded.
							if (j < 0 || j > end) {
								j = end;
							}
							
							String key = httpUri.substring(i, j);
							
							String val = (j < end) ? httpUri.substring(j + 1, end) : "";
							queries.add(new HttpParameter(key, val));
							i = next;
						}
					}
				}
				
				
				HttpParameter q = null;
				int queryCount = queries.size();
				
				for (int n = 0; n < queryCount; n++) {
					
					HttpParameter candidate = (HttpParameter) queries.get(n);
					
					// The first "lpt" parameter wins, and the name match is case-sensitive.
					if ("lpt".compareTo(candidate.name) == 0){
						q = candidate;
						break;
					}
				}
				
				
				// Only the exact value "1" enables LocalPlayTo; a missing parameter compares as
				// the empty string.
				if ((q == null ? "" : q.value).equals("1")) {
					
					useLocalPlayTo = true;
				}
			}
			
			
			if (useLocalPlayTo == false) {
				
				httpReq.returnErrorMessage("DMS status is stopped, only accept LocalPlayTo URI.");
				return ;
			}
		}


		if (httpReq.isGetRequest() || httpReq.isHeadRequest()) {
            
			String strHttpUri = httpReq.getUri();
			if (strHttpUri == null || strHttpUri.length() == 0) {
				
				httpReq.returnResponse(400);
				return;
			}

            // Without a manager the method returns without sending any response.
            if (server == null) { 
            
                return;
            }
				
            String httpUri = httpReq.getUri();

            // Requests lacking a HOST header are refused before any content lookup.
            if (!httpReq.hasHeader("HOST")) {
	            
                httpReq.returnResponse(400);
                return;
            }

            // Time seek is not supported; range requests on images are not accepted either.

            if (httpReq.hasHeader("TimeSeekRange.dlna.org")) {

                httpReq.returnResponse(406);
                return;
            }
            
            // A URI containing "Pictures" or "TN" is refused with 406 when it carries a Range
            // header; other URIs with Range go on to streaming.
            if ((httpUri.indexOf("Pictures") > 0 || 
                 httpUri.indexOf("TN") > 0) &&
                (httpReq.hasHeader("TimeSeekRange.dlna.org") || httpReq.hasHeader("Range"))) {

                httpReq.returnResponse(406);    // Not Acceptable
                return;
            }
            
            // substring(1) drops the leading slash. The content directory service decides which
            // paths it streams and answers the request itself, so this method returns right after.
            if (DmsManager.httpServer != null && DmsManager.httpServer.isContentDirectoryURI(httpUri.substring(1))) {
            
	            DmsManager.httpServer.streamingMediaContent(httpReq, httpUri.substring(1));
	            return;
            }
                
                
            /*
             * Handle browser or ssdp device description requests.
             */
            byte[] readBytes;
            
            // Only the bare root path serves the main description; every other path is checked for
            // ".." before being read as a file.
            if (httpUri.equals("/")) {
                
                readBytes = DmsManager.readDescription();
            } else {

                if (hasParentSegment(httpUri)) {

                    httpReq.returnResponse(400);
                    return;
                }

                readBytes = DmsManager.readDescriptionFile(httpUri);
            }
	
            // An empty array from DmsManager means nothing was found and becomes 404.
            if (readBytes.length == 0) {
            
                httpReq.returnResponse(404);
                return;
            }
		
            HttpResponse httpRsp = new HttpResponse();
			
            // Every description response is labelled as UTF-8 XML, whatever file was read.
            httpRsp.setContentType("text/xml; charset=\"utf-8\"");
            httpRsp.statusCode = 200;
            httpRsp.setContent(readBytes, true);
			
            // A failed send is only logged; the request is not retried.
            if (!httpReq.post(httpRsp)) {
			
                com.torletro.dms.spark.util.Log2.error("DMSEngine", "[streamingRequestRecieved] Send response error!");
            }
   				  	
		} else if (httpReq.isMethod("POST")){
			
		    
            /*
             * Dispatch SOAP control actions to the addressed service.
             */
			if (!httpReq.hasHeader("SOAPACTION")) {
			
			    httpReq.returnResponse(400);
			} else {
				
			    // The loop body runs once; the loop only lets break leave early after the 400
			    // reply.
			    while (true) {
			        
			        if (server != null) { 
			              
			            String httpUri = httpReq.getUri();
			            String action;
			                      
        		        // The action name is the URI without its leading slash and must match
        		        // exactly, so a query string or trailing slash gets a 400 SOAP response.
        		        action = httpUri.substring(1, httpUri.length());
                            
                        UpnpService serviceControl = null;
                               
                        if (action.equals("MediaServer_ContentDirectory/control"))
                        	serviceControl = DmsManager.httpServer;
                        else if (action.equals("MediaServer_ConnectionManager/control"))
                        	serviceControl = DmsManager.ssdpServer;
                                
                        if (serviceControl == null) {
                                    
                            HttpResponse httpRsp = new SoapResponse();
                                    
			                httpRsp.statusCode = 400;
			                httpReq.post(httpRsp);
			                break;
			            }
			                
                        // executeAction receives the wrapped request and is left to send the
                        // reply.
                        serviceControl.executeAction(new ActionRequest(httpReq));
			        }
			        
			        break;
                }                
			}
		} else if (httpReq.isMethod("SUBSCRIBE") || httpReq.isUnsubscribeRequest()) {  // Usage for subscribe

			// Subscription handling only runs when a manager is set; otherwise nothing is sent
			// back.
			SubscriptionRequest request = new SubscriptionRequest(httpReq);
							
            if (server != null) { 
				
                String uri;
				
                uri = request.getUri();
                String name = uri.substring(1, uri.length());
				
                UpnpService serviceControl = null;
				
                if (name.equals("MediaServer_ContentDirectory/event"))
                	serviceControl = DmsManager.httpServer;
                else if (name.equals("MediaServer_ConnectionManager/event"))
                	serviceControl = DmsManager.ssdpServer;
				
				
                // An unknown event URL gets 400, and a request with neither CALLBACK nor SID gets
                // precondition failed.
                if (serviceControl == null) {
					
                    request.returnResponse(400);
				    return;
                } else if (!request.hasCallback() && !request.hasSid() ) {
				
                    DmsManager.sendPreconditionFailed(request);
				    return;
                }
					

				/*
                 * UnSubscribe service.
                 */
                if (request.isUnsubscribeRequest()) {
				
                    // Unsubscribe is checked before the callback branch, so an UNSUBSCRIBE that
                    // also carries a CALLBACK only removes the subscriber.
                    Subscriber subscriber = serviceControl.getSubscriber(request.getSid());
				
                    if (subscriber == null) {
				
                        DmsManager.sendPreconditionFailed(request);
					    return;
                    }
					
                    serviceControl.removeSubscriber(subscriber);
				
                    SubscriptionResponse response = new SubscriptionResponse();
                    response.statusCode = 200;
				    request.post(response);
				    return;
                }
					

                /*
                 * Subscribe service.
                 */
				if (request.hasCallback()) {
				
                    String callbackURL = request.getCallback();
				
                    try {
                        // This first parse only validates the callback; a malformed URL ends with
                        // precondition failed before any SID is created.
                        new URL(callbackURL);
                    } catch (Exception e) {
                        DmsManager.sendPreconditionFailed(request);
					    return;
                    }

                    long seconds = request.getTimeout();
				    // A fresh SID is generated for every new subscription.
				    String sid = UpnpUtil.createSid();
                    Subscriber subscriber = new Subscriber();
				

			        // Parse the callback information.
			
                    subscriber.deliveryUrl = callbackURL;
		
                    // After the check above this parse succeeds, so host, path and port are filled
                    // in; java.net.URL reports port -1 when the callback names none.
                    try {
		        		
                        URL subscriberURL = new URL(callbackURL);
				
                        subscriber.deliveryHost = subscriberURL.getHost();
                        subscriber.deliveryPath = subscriberURL.getPath();
				        subscriber.deliveryPort = subscriberURL.getPort();
                    } catch (Exception e) {
				    }
		

                    subscriber.timeout = seconds;
                    subscriber.sid = sid;
				        
                    // The subscriber is registered before the response is posted, and the initial
                    // notification comes after it, so the client has its SID before the first
                    // event arrives.
                    serviceControl.addSubscriber(subscriber);

				    // Send out the response message.
                    SubscriptionResponse response = new SubscriptionResponse();
				    response.statusCode = 200;
                    response.setSid(sid);
				    response.setTimeout(seconds);
				    request.post(response);

                    // Preset all state variable values to subscriber.
				    serviceControl.notifyAllStateVariables(subscriber);

                    return;
                }
					

                /*
                 * ReSubscribe service.
                 */
				if (request.hasSid()) {
				
                    String sid = request.getSid();
                    Subscriber subscriber = serviceControl.getSubscriber(sid);
				
                    if (subscriber == null) {
				
                        DmsManager.sendPreconditionFailed(request);
					    return;
                    }
					
	                long seconds = request.getTimeout();
				
                    // When getTimeout returns -1, the subscriber's earlier timeout is kept and
                    // written back into the request's TIMEOUT header.
                    if (seconds == -1) {
				
                        seconds = subscriber.timeout;
                        request.setHeader("TIMEOUT", Subscription.toTimeoutHeaderValue(seconds));
                    }
					
	                subscriber.timeout = seconds;
                    subscriber.renew();

                    SubscriptionResponse response = new SubscriptionResponse();
                    response.statusCode = 200;
                    response.setSid(sid);
                    response.setTimeout(seconds);
                    request.post(response);
	
	                return;
                }
					
                // Any request that matched none of the unsubscribe, subscribe or renew branches
                // gets precondition failed.
                DmsManager.sendPreconditionFailed(request);
            }
            
        } else {
            
            // Methods other than GET, HEAD, POST, SUBSCRIBE and UNSUBSCRIBE are answered with 400.
            httpReq.returnResponse(400);
        }
    }
}
