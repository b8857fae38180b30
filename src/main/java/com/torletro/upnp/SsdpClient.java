/*
 * Discovers UPnP media servers and renderers over SSDP and passes each relevant message to a
 * listener as a flat JSON string. The first start call binds a multicast client to the host's
 * address and runs it on two threads. It then registers one handler for NOTIFY announcements and
 * one for search responses, and sends M-SEARCH requests; later calls only repeat the searches.
 * Both handlers turn message headers into JSON through a shared, locked buffer before calling the
 * listener. finalize removes the handlers and closes the socket.
 */
package com.torletro.upnp;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import com.torletro.upnp.ssdp.SsdpException;
import com.torletro.upnp.ssdp.SsdpHandler;
import com.torletro.upnp.ssdp.SsdpMulticastClient;
import com.torletro.upnp.ssdp.SsdpRequest;
import com.torletro.upnp.util.DebugLog;
import com.torletro.upnp.util.HostInterface;

public final class SsdpClient {

    /**
     * Non-null once start has bound a socket; its presence makes later start calls only search
     * again.
     */
    SsdpMulticastClient ssdpSocket = null;
    SsdpListener listener = null;
    /*package*/ StringBuilder jsonBuffer = new StringBuilder(512);

    /**
     * 
     * @param mxParam - value of MX parameter of SSDP search.
     * @param newListener - receives the SSDP messages as JSON strings.
     */
    public final void start(String mxParam, SsdpListener newListener) 
    {
    	// When a socket already exists, only the searches are repeated. The listener passed now is
    	// not stored, so the first one keeps receiving messages.
    	if(ssdpSocket!=null)
    	{
    		sendSearch("urn:schemas-upnp-org:device:MediaServer:1", mxParam);	
    		sendSearch("urn:schemas-upnp-org:device:MediaServer:1", mxParam);
    		sendSearch("urn:schemas-upnp-org:device:MediaRenderer:1", mxParam);
    		sendSearch("urn:schemas-upnp-org:device:MediaRenderer:1", mxParam);		
    	}
    	else
    	{
	        boolean valid = false;
	        
	        // With no host address nothing is bound, ssdpSocket stays null and a later start tries
	        // again.
	        if (HostInterface.countAddresses() > 0)
	        {
	            ssdpSocket = new SsdpMulticastClient(HostInterface.getAddress());
	            SsdpMulticastClient socket = ssdpSocket;

	            // thread name suffix: "localAddress:port -> groupAddress"
	            StringBuffer threadSuffix = new StringBuffer("");
	            String localAddress = socket.getLocalHostAddress();
	            if (localAddress != null && localAddress.length() > 0) {
	                threadSuffix.append(socket.getLocalHostAddress());
	                threadSuffix.append(':');
	                threadSuffix.append(socket.socket.getLocalPort());
	                threadSuffix.append(" -> ");
	                threadSuffix.append(socket.multicastGroup.getAddress().getHostAddress());
	            }
	            StringBuffer responderName = new StringBuffer("SSDP Device Search Responder/").append(threadSuffix.toString());
	            // Both threads run the same socket object as their Runnable under different names.
	            // The name suffix stays empty when the local address is unknown.
	            socket.responderThread = new Thread(socket, responderName.toString());
	            socket.responderThread.start();
	            StringBuffer receiverName = new StringBuffer("SSDP Notify Receiver/").append(threadSuffix.toString());
	            socket.notifyThread = new Thread(socket, receiverName.toString());
	            socket.notifyThread.start();
	            valid = true;
	        }
	        if (valid)
		    {
		        listener = newListener;
		        // Handlers are keyed by the exact start line of incoming messages: NOTIFY
		        // announcements, and unicast 200 OK replies to M-SEARCH.
		        ssdpSocket.registerHandler("NOTIFY * HTTP/1.1", new NotifyHandler());
		        ssdpSocket.registerHandler("HTTP/1.1 200 OK", new ResponseHandler());
		        // Each target is searched twice, since SSDP runs over UDP, where a single datagram
		        // may be lost.
		        sendSearch("urn:schemas-upnp-org:device:MediaServer:1", mxParam);
		        sendSearch("urn:schemas-upnp-org:device:MediaServer:1", mxParam);
		        sendSearch("urn:schemas-upnp-org:device:MediaRenderer:1", mxParam);
		        sendSearch("urn:schemas-upnp-org:device:MediaRenderer:1", mxParam);
	    	}
	        else
	        {
	        	DebugLog.log("SSDPClient", "Initial M-Search socket fail!");
	        }
    	}
    	
    }

    /**
     * Undoes start: the handlers are removed first, then the socket is closed and dropped.
     */
    @Override
    protected final void finalize() throws Throwable 
    {
        if (ssdpSocket != null) {
            ssdpSocket.unregisterHandler("NOTIFY * HTTP/1.1");   // remove callback for UPnP:alive
            ssdpSocket.unregisterHandler("HTTP/1.1 200 OK");     // remove callback for M-SearchMessage
            ssdpSocket.close();
            ssdpSocket = null;
        }
        super.finalize();
    }
    
    /*package*/ class JsonBuilder {
    	
    	/**
    	 * Builds into the shared jsonBuffer while holding its lock, so calls from the two
    	 * handlers do not interleave; the returned string is a copy.
    	 */
    	public final String toJson(SsdpRequest message) {
            // Header order in the output follows the iteration order of message.headers.
            Iterator<Map.Entry<String, String>> it = message.headers.entrySet().iterator();
            StringBuilder sb = new StringBuilder();

            synchronized (jsonBuffer) {
            jsonBuffer.setLength(0);  // clear jsonBuffer before using
            jsonBuffer.append('{');
            int nProperty = 0;

            while (it.hasNext()) {
                sb.setLength(0);
                Map.Entry<String, String> entry = it.next();
                // Keys are lowercased with a fixed locale, so "USN" becomes "usn" whatever the
                // device language; the opt header is left out.
                String key = entry.getKey().toLowerCase(Locale.US);

                if (key.equals("opt")) {  // remove header
                    continue;
                }
                if (nProperty > 0) {
                    jsonBuffer.append(',');
                }
                // Values keep their double quotes at this step. Backslashes and control characters
                // are escaped here, and the quotes are turned into entities just below.
                sb.append(escapeJson(entry.getValue(), false));

                // for JSON string escape
                int quoteIndex = sb.indexOf("\"");
                // Trace for a"b: the quote at 1 becomes "&quot;", limit goes from 3 to 8, the
                // search resumes at 6 and finds nothing, giving a&quot;b.
                int limit = sb.length();

                // Double quotes in header values become "&quot;" so the value cannot close the
                // JSON string.
                for (; quoteIndex >= 0; quoteIndex = sb.indexOf("\"", quoteIndex)) {
                    sb.replace(quoteIndex, quoteIndex + 1, "&quot;");
                    limit += 5;
                    if (quoteIndex + 5 > limit) {  // avoid replacing infinitely
                        break;
                    }
                    quoteIndex += 5;
                }

                try {
                    // Each pair is written as "key":"value", e.g. "nts":"ssdp:alive", with a comma
                    // before every pair after the first.
                    jsonBuffer.append("\"").append(escapeJson(key, true)).append("\":\"").append(sb).append("\"");
                } catch (ArrayIndexOutOfBoundsException e) {
                    DebugLog.log("SSDPClient", "[toJSON] ArrayIndexOutOfBoundsException");
                    e.printStackTrace();
                }
                nProperty ++;
            }

            jsonBuffer.append('}');
            return jsonBuffer.toString();
            }
        }
    }

    private final class NotifyHandler extends JsonBuilder implements SsdpHandler {

        @Override
        public final void handle(SsdpRequest message) {
            // Messages without an NTS header are ignored.
            String nts = message.getHeader("NTS");   //"alive" "byebye"

            if (nts != null) {            
                String usn = message.getHeader("USN");  //"device UUID"
                
                // A USN naming neither a MediaServer nor a MediaRenderer device type drops the
                // message; a missing USN lets it through.
                if ((usn != null) &&
                    (usn.indexOf("urn:schemas-upnp-org:device:MediaServer:") == -1) &&
                    (usn.indexOf("urn:schemas-upnp-org:device:MediaRenderer:") == -1)) {
                    return;
                }
                
                // Any other NTS value is ignored.
                if (nts.equals("ssdp:alive")) {
                    listener.alive(toJson(message));
                } else if (nts.equals("ssdp:update")) {
                    listener.update(toJson(message));
                } else if (nts.equals("ssdp:byebye")) {
                    listener.depart(toJson(message));
                }
            }
        }
    }

    private final class ResponseHandler extends JsonBuilder implements SsdpHandler {

        @Override
        public final void handle(SsdpRequest message) {
            // Every search response goes to the listener unfiltered, whatever its ST.
            listener.response(toJson(message));
        }
    }
    
    private void sendSearch(String searchTarget, String mxParam)
    {
    	SsdpRequest request = new SsdpRequest();
    	request.setStartLine("M-SEARCH * HTTP/1.1");

        // SSDP's standard multicast group and port: HOST names them, and send targets the same
        // group.
        String hostEntry = "239.255.255.250:1900";
        String stEntry = searchTarget;
        String mxEntry = mxParam;
        // The MAN header value must be the quoted literal, hence the embedded quotes.
        String manEntry = "\"ssdp:discover\"";

        // A header error is only printed; the request is still serialised and sent.
        try {
            request.setHeader("HOST", hostEntry);
            request.setHeader("ST", stEntry);
            request.setHeader("MX", mxEntry);
            request.setHeader("MAN", manEntry);
        }catch(SsdpException e){
        	e.printStackTrace();
        }

        String searchCmd = request.serialize();
        // ssdpSocket must be non-null here; start only calls this method after a socket exists.
        ssdpSocket.send("239.255.255.250", searchCmd);
    }

    private static String escapeJson(String text, boolean quotes) {
        if (text == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || (quotes && c == '"')) {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
