package com.torletro.dmr.spark.ssdp;

import com.torletro.upnp.util.DebugLog;
import com.torletro.dms.spark.util.FileUtil;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * SSDPDevice sends SSDP messages to control points: spontaneous
 * advertisements and responses to M-SEARCH requests.
 */
public final class SSDPDevice implements Runnable {
    // socket for m-search & notify
    public SSDPMUSocket socket = null;

    // handler answering m-search requests
    public MSearchResponseHandler mSearchHandler = null;

    // port used in the LOCATION header
    public String port = "";
    /**
     * Stays null until the constructor runs; every USN and the "ssdp:all" answer are built from
     * it.
     */
    String uuid = null;
    /**
     * Seconds sent in CACHE-CONTROL on both NOTIFY and search responses.
     */
    private int maxAge = 1800;

    /**
     * Seconds; each cycle of run() sleeps 50 to 100 ms plus this value times 1000, e.g. 20000 ms.
     */
    private int notifyInterval = 20;

    private String serverHeader =
	"Android, UPnP/1.0, TorleTro Android Renderer/1.0.0";

    /**
     * Holds only the three service types added for the "DMR" profile; empty for any other profile,
     * so then only root, uuid and MediaRenderer are advertised.
     */
    ArrayList<String> services = new ArrayList<String>();

    public Thread notifyThread = null;

    /**
     * Throws NullPointerException if profileType is null.
     */
    public SSDPDevice(String profileType, String uuid) {
	this.uuid = uuid;

	if (profileType.equals("DMR")) {
	    addService("urn:schemas-upnp-org:service:AVTransport:1");
	    addService("urn:schemas-upnp-org:service:ConnectionManager:1");
	    addService("urn:schemas-upnp-org:service:RenderingControl:1");
	}
    }

    /**
     * for spontaneous advertisements
     */
    @Override
    public final void run() {
	try {
	    // notifyThread must be set to the thread running this before start, or this throws
	    // NullPointerException.
	    while (!notifyThread.isInterrupted()) {
		Thread.sleep(FileUtil.randomBetween(50, 100));
		// send one notify per device and per service
		sendNotify("ssdp:alive", uuid + "::upnp:rootdevice",
			"upnp:rootdevice");
		sendNotify("ssdp:alive", uuid, uuid);
		sendNotify("ssdp:alive", uuid
			+ "::urn:schemas-upnp-org:device:MediaRenderer:1",
			"urn:schemas-upnp-org:device:MediaRenderer:1");
		for (int i = 0; i < services.size(); i++) {
		    String serviceType = services.get(i).toString();
		    sendNotify("ssdp:alive", uuid + "::" + serviceType,
			    serviceType);
		}
		// An interrupt during either sleep ends the loop through the catch below.
		Thread.sleep(notifyInterval * 1000);
	    }
	} catch (InterruptedException e) {
	    DebugLog.logException("SSDPDevice", e);
	}
    }

    /**
     * Does nothing without a socket. An nts other than alive or byebye still sends a NOTIFY start
     * line with no headers.
     */
    private void sendNotify(String nts, String usn, String nt) {
	if (socket == null) {
	    return;
	}

	SSDPRequest resp = new SSDPRequest();
	resp.setStartLine("NOTIFY * HTTP/1.1");

	if (nts.equals("ssdp:alive")) {
	    try {
		resp.setHeader("LOCATION", "http://" + getIpAddress() + ":"
			+ port + "/");
		resp.setHeader("HOST", "239.255.255.250:1900");
		resp.setHeader("SERVER", serverHeader);
		resp.setHeader("NTS", nts);
		resp.setHeader("USN", usn);
		// max-age in seconds
		resp.setHeader("CACHE-CONTROL", "max-age=" + maxAge);
		resp.setHeader("NT", nt);
	    } catch (SSDPException e) {
		e.printStackTrace();
	    }
	} else if (nts.equals("ssdp:byebye")) {
	    try {
		resp.setHeader("HOST", "239.255.255.250:1900");
		resp.setHeader("NTS", nts);
		resp.setHeader("USN", usn);
	    } catch (SSDPException e) {
		e.printStackTrace();
	    }
	}

	// If a header fails the packet is sent anyway with the headers set so far.
	String stPayload = resp.serialize();

	// notify twice
	socket.sendSearch("239.255.255.250", stPayload);
	socket.sendSearch("239.255.255.250", stPayload);
    }

    /**
     * Each pass sends one round of byebye per target, twice over, with 100 ms between passes; each
     * sendNotify itself sends twice, so every target gets four datagrams.
     */
    public final void sendByebye() {
	// send byebye twice
	for (int i = 0; i < 2; i++) {
	    sendNotify("ssdp:byebye", uuid + "::upnp:rootdevice",
		    "upnp:rootdevice");
	    sendNotify("ssdp:byebye", uuid, uuid);
	    sendNotify("ssdp:byebye", uuid
		    + "::urn:schemas-upnp-org:device:MediaRenderer:1",
		    "urn:schemas-upnp-org:device:MediaRenderer:1");
	    for (int j = 0; j < services.size(); j++) {
		String serviceType = services.get(j).toString();
		sendNotify("ssdp:byebye", uuid + "::" + serviceType,
			serviceType);
	    }
	    try {
		Thread.sleep(100);
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Sends byebye and stops the notify thread, the m-search handler and the
     * socket.
     */
    public final void stop() {
	// Byebye goes out before the threads and socket are torn down, since sendNotify returns early
	// once socket is null.
	if (socket != null) {
	    sendByebye();
	    // stop notify thread
	    if (notifyThread != null) {
		notifyThread.interrupt();
		try {
		    notifyThread.join();
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		notifyThread = null;
	    }

	    // stop m-search response handler
	    if (mSearchHandler != null) {
		mSearchHandler.stop();
		mSearchHandler = null;
	    }

	    // stop m-search & notify socket
	    if (socket != null) {
		// Unregisters the M-SEARCH handler so the receive loop stops handing requests to the
		// stopped pool.
		socket.handlers.remove("M-SEARCH * HTTP/1.1".toUpperCase());

		// Closed before the joins so blocking receives can return and the receive threads exit
		// their loops.
		socket.close();
		if (socket.mSearchThread != null) {
		    socket.mSearchThread.interrupt();
		    try {
			socket.mSearchThread.join();
		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }
		    socket.mSearchThread = null;
		}
		if (socket.notifyThread != null) {
		    socket.notifyThread.interrupt();
		    try {
			socket.notifyThread.join();
		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }
		    socket.notifyThread = null;
		}
		socket = null;
	    }
	}
    }

    /**
     * Registers a service type to advertise.
     */
    private void addService(String urn) {
	services.add(urn);
    }

    /**
     * send a search response for the given target to the requesting host
     */
    final void sendSearchResponse(String target, String ipString, int port) {
	if (socket == null) {
	    return;
	}

	SSDPSearchResponse ssdpSearchResP = null;
	// With no socket getIpAddress gives "", but this path has already returned in that case.
	String locationHeader = "http://" + this.getIpAddress() + ":" + this.port + "/";
	try {
	    ssdpSearchResP = new SSDPSearchResponse(target, uuid, locationHeader, maxAge, serverHeader, "");
	} catch (SSDPException e) {
	    e.printStackTrace();
	}
	// If the constructor threw, ssdpSearchResP is still null here and this line throws
	// NullPointerException.
	socket.send(ipString, port, ssdpSearchResP.serialize());
    }

    /**
     * get device IP from socket
     * 
     * @return the local address, or an empty string without a socket
     */
    private String getIpAddress() {
	if (socket == null) {
	    return "";
	}
	return socket.getLocalIp();
    }

    @Override
    protected final void finalize() {
    }

    /**
     * the handler class for response m-search request
     * 
     */
    public final class MSearchResponseHandler implements com.torletro.dms.spark.ssdp.ResponseHandler {
	int corePoolSize = 10;
	int maxPoolSize = 10;
	long keepAliveTime = 10;

	/**
	 * Capacity 1 with a fixed pool of 10: at most 10 running tasks and 1 waiting; the 12th
	 * concurrent request is rejected.
	 */
	ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(
		1);
	ThreadPoolExecutor threadPool = new ThreadPoolExecutor(corePoolSize,
		maxPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);

	/**
	 * task for responding m-search request
	 * 
	 */
	final class SearchResponseTask implements Runnable {
	    com.torletro.dms.spark.ssdp.SsdpRequest request = null;
	    String host = null;
	    int remotePort = 0;

	    public SearchResponseTask(com.torletro.dms.spark.ssdp.SsdpRequest request, String host,
		    int remotePort) {
		this.request = request;
		this.host = host;
		this.remotePort = remotePort;
	    }

	    /**
	     * Waits a random time between 0 and MX seconds, then responds.
	     */
	    @Override
	    public final void run() {
		int mx = 0;
		try {
		    // A missing MX gives "" and NumberFormatException, leaving mx at 0.
		    mx = Integer.valueOf(request.getHeader("MX"));
		} catch (NumberFormatException e) {
		    DebugLog.logException("SSDPDevice", e);
		}

		// Clamps MX to 1..5, so the delay is between 0 and mx*1000 ms, at most 5000 ms.
		final int MAX = 5;
		if (mx > MAX) {
		    // cap at MAX
		    mx = MAX;
		} else if (mx <= 0) {
		    // fall back to one second
		    mx = 1;
		}

		// sleep for random period
		long waitingTime = FileUtil.randomBetween(0, mx * 1000);
		try {
		    Thread.sleep(waitingTime);
		} catch (InterruptedException e) {
		    DebugLog.logException("SSDPDevice", e);
		}

		// then respond if necessary
		responseIfNeeded(this.request, this.host, this.remotePort);
	    }

	    public final void responseIfNeeded(com.torletro.dms.spark.ssdp.SsdpRequest req, String host,
		    int port) {
		String st = req.getHeader("ST");
		// ST is matched case-insensitively; an ST matching nothing gets no answer.
		if (st.equalsIgnoreCase("ssdp:all")) {
		    sendSearchResponse("upnp:rootdevice", host, port);
		    sendSearchResponse(uuid, host, port);
		    sendSearchResponse(
			    "urn:schemas-upnp-org:device:MediaRenderer:1",
			    host, port);
		    for (int i = 0; i < services.size(); i++) {
			sendSearchResponse(services.get(i).toString(), host,
				port);
		    }
		} else if (st.equalsIgnoreCase("upnp:rootdevice")) {
		    // The response echoes ST exactly as the requester sent it.
		    sendSearchResponse(st, host, port);
		} else if (st.equalsIgnoreCase(uuid)) {
		    sendSearchResponse(st, host, port);
		} else if (st.equalsIgnoreCase("urn:schemas-upnp-org:device:MediaRenderer:1")) {
		    sendSearchResponse(st, host, port);
		} else if (st.equalsIgnoreCase("urn:schemas-upnp-org:service:AVTransport:1")) {
		    sendSearchResponse(st, host, port);
		} else if (st.equalsIgnoreCase("urn:schemas-upnp-org:service:ConnectionManager:1")) {
		    sendSearchResponse(st, host, port);
		} else if (st.equalsIgnoreCase("urn:schemas-upnp-org:service:RenderingControl:1")) {
		    sendSearchResponse(st, host, port);
		}
	    }
	}

	/**
	 * stop responding m-search request
	 * 
	 */
	public final void stop() {
	    // stop task queue
	    if (threadPool != null) {
		// Interrupts sleeping tasks; each then still answers at once, since the interrupt is only
		// logged.
		threadPool.shutdownNow();
		try {
		    // wait without a timeout
		    while (!threadPool.awaitTermination(Long.MAX_VALUE,
			    TimeUnit.SECONDS)) {
			DebugLog.logMessage("SSDPDevice",
				"[MSearchResponseHandler] m_threadPool still has threads!");
		    }
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		threadPool = null;
	    }
	}

	@Override
	public final void handle(com.torletro.dms.spark.ssdp.SsdpRequest req, String host, int port) {
	    try {
		// After stop() threadPool is null, so a later handle call throws NullPointerException.
		threadPool.execute(new SearchResponseTask(req, host, port));
	    } catch (RejectedExecutionException e) {
		// if task queue is full, then run task on the receiving thread
		new SearchResponseTask(req, host, port).run();
	    }
	}
    }
}
