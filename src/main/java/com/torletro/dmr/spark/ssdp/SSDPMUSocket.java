package com.torletro.dmr.spark.ssdp;

import com.torletro.upnp.util.DebugLog;
import com.torletro.dms.spark.ssdp.MulticastSocketWrapper;
import com.torletro.dms.spark.ssdp.ResponseHandler;
import com.torletro.dms.spark.ssdp.SsdpException;
import com.torletro.dms.spark.ssdp.SsdpRequest;
import java.net.DatagramPacket;
import java.util.HashMap;

/**
 * Socket on the SSDP multicast group 239.255.255.250 that receives M-SEARCH
 * and NOTIFY requests and dispatches them to the registered handlers.
 */
public final class SSDPMUSocket extends MulticastSocketWrapper implements Runnable {

    // map from SSDP call to handler
    public HashMap<String, ResponseHandler> handlers = new HashMap<String, ResponseHandler>();

    // thread to handle m-search & notify
    public Thread mSearchThread = null;
    public Thread notifyThread = null;

    // use to parse m-search request
    String mSearchData;
    /**
     * Shared fields are safe only while one thread uses each pair; they are cleared after each
     * dispatch.
     */
    SsdpRequest mSearchRequest;

    //use to parse notify request
    String notifyData;
    SsdpRequest notifyRequest;
    
    private SSDPMUSocket(String localAddr, String multicastAddr) {
        super(localAddr, multicastAddr);
    }
    
    public SSDPMUSocket(String localAddr) {
        this(localAddr,  "239.255.255.250");
    }

    /**
     * One instance serves two threads: the caller must assign mSearchThread or notifyThread before
     * starting it, and a thread matching neither returns at once.
     */
    @Override
    public final void run() {
	Thread currentThread = Thread.currentThread();
	
	// handle msearch procedure
	if (this.mSearchThread == currentThread) {
	    while (!this.mSearchThread.isInterrupted()) {
		Thread.yield();

		// keep getting data from socket
		DatagramPacket packet = receive();
		if (packet == null) {
		    DebugLog
			    .logMessage("SSDPMUScoket", "mSearchResponderThread null packet");
		    // A null packet ends the loop for good, not just skips one round.
		    break;
		}

		try {
		    this.mSearchData = new String(packet.getData(), 0, packet
			    .getLength());
		    // A malformed datagram throws here, is logged, and the loop goes on.
		    this.mSearchRequest = new SsdpRequest(this.mSearchData);

		    // dispatch packet to registered handler
		    dispatch(this.mSearchRequest, packet.getAddress()
			    .getHostAddress(), packet.getPort());

		    this.mSearchData = null;
		    this.mSearchRequest = null;
		} catch (SsdpException e) {
		    e.printStackTrace();
		}
	    }
	}
	
	// handle other types of procedure
	if (this.notifyThread == currentThread) {
	    while (!this.notifyThread.isInterrupted()) {
		Thread.yield();
		// keep getting data from socket
		DatagramPacket packet = receiveNotify();
		if (packet == null) {
		    DebugLog
			    .logMessage("SSDPMUScoket", "mSearchNotifyThread null packet");
		    break;
		}
		// parse data as SsdpRequest
		try {
		    // Uses the platform default charset.
		    this.notifyData = new String(packet.getData(), 0, packet
			    .getLength());
		    this.notifyRequest = new SsdpRequest(this.notifyData);

		    // dispatch packet to registered handler
		    dispatch(this.notifyRequest, packet.getAddress()
			    .getHostAddress(), packet.getPort());

		    this.notifyData = null;
		    this.notifyRequest = null;
		} catch (SsdpException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * dispatch packets to register handler according to packet type
     * 
     * @param ssdpRequest
     *            the ssdp request
     */
    private void dispatch(SsdpRequest ssdpRequest, String host, int port) {
	// Handler keys must be stored upper-case, e.g. "M-SEARCH * HTTP/1.1"; the whole start line,
	// not just the method, is the key.
	String startLine = ssdpRequest.getStartLine().toUpperCase();
	ResponseHandler handler = handlers.get(startLine);
	if (handler != null) {
	    handler.handle(ssdpRequest, host, port);
	}
    }

    /**
     * Sends data to the given host and port.
     * 
     * @param dstIP
     *            IP dotted format
     * @param dstPort
     *            port number
     * @param data
     *            that needs to be sent
     */
    @Override
    public final boolean send(String dstIP, int dstPort, String data) {
	return super.send(dstIP, dstPort, data);
    }

}
