/*
 * Runs SSDP receive loops on the inherited sockets and passes each parsed message to a handler
 * registered under its start line. The same run method serves two threads. The thread stored in
 * responderThread reads the sending socket, and the thread stored in notifyThread reads the group
 * socket. The field must hold the Thread before it starts, because run compares identity. stop
 * closes the sockets so blocked receives return null and the loops end. Handlers run on the
 * receiving thread.
 */
package com.torletro.upnp.ssdp;

import com.torletro.upnp.util.DebugLog;
import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.Locale;

public final class SsdpMulticastClient extends MulticastUdpSocket implements
		Runnable {

	private HashMap<String, SsdpHandler> handlers;
	public Thread responderThread;
	public Thread notifyThread;
	/**
	 * Each loop uses its own pair: the responder loop writes lastResponse and notifyMessage, the
	 * notify loop writes lastNotify and responseMessage; the pair is cleared after dispatch, but
	 * lastResponse or lastNotify stays set when parsing throws.
	 */
	String lastResponse;
	String lastNotify;
	SsdpRequest responseMessage;
	SsdpRequest notifyMessage;

	public SsdpMulticastClient(String localAddr) {
		this(localAddr, "239.255.255.250");
	}

	private SsdpMulticastClient(String localAddr, String multicastAddr) {
		super(localAddr, multicastAddr);
		this.handlers = new HashMap<String, SsdpHandler>();
		this.responderThread = null;
		this.notifyThread = null;
	}

	/**
	 * Keys are whole start lines, uppercased, so a handler registered as "notify * http/1.1"
	 * receives messages whose start line is "NOTIFY * HTTP/1.1".
	 */
	public final void registerHandler(String startLine, SsdpHandler handler) {
		this.handlers.put(startLine.toUpperCase(Locale.US), handler);
	}

	public final void unregisterHandler(String startLine) {
		this.handlers.remove(startLine.toUpperCase(Locale.US));
	}

	@Override
	public final void run() {
		Thread currentThread = Thread.currentThread();

		// A null packet ends the loop, while an unparsable one is printed and skipped. The
		// responder thread then fails the notifyThread check below and returns.
		while (this.responderThread == currentThread) {

			Thread.yield();

			DatagramPacket packet = receive();
			if (packet == null) {
				DebugLog.debug("SSDPMUScoket", "mSearchResponderThread null packet");
				break;
			}
			try {
				lastResponse = new String(packet.getData(), 0, packet.getLength());
				this.notifyMessage = new SsdpRequest(lastResponse);
				SsdpRequest message = this.notifyMessage;
				packet.getAddress().getHostAddress();
				packet.getPort();
				dispatch(message);

				lastResponse = null;
				this.notifyMessage = null;
				continue;
			} catch (SsdpException e) {
				e.printStackTrace();
			}
		}

		while (this.notifyThread == currentThread) {

			Thread.yield();

			DatagramPacket packet = receiveNotify();
			if (packet == null) {

				DebugLog.debug("SSDPMUScoket", "mSearchNotifyThread null packet");
				break;
			}
			try {
				lastNotify = new String(packet.getData(), 0, packet.getLength());
				this.responseMessage = new SsdpRequest(lastNotify);
				SsdpRequest message = this.responseMessage;
				packet.getAddress().getHostAddress();
				packet.getPort();
				dispatch(message);
				lastNotify = null;
				this.responseMessage = null;
			} catch (SsdpException e) {
				e.printStackTrace();
			}
		}
	}

	private void dispatch(SsdpRequest request) {
		// Messages whose start line has no registered handler are dropped silently.
		String cmdName = request.getStartLine().toUpperCase(Locale.US);
		SsdpHandler handler = this.handlers.get(cmdName);
		if (handler == null) {
			return;
		}
		handler.handle(request);
	}

	/**
	 * Closing first is what unblocks the receives, and nulling the fields makes both loop
	 * conditions false.
	 */
	public final void stop() {
		close();
		if (this.responderThread != null) {
			this.responderThread.interrupt();
			this.responderThread = null;
		}
		if (this.notifyThread != null) {
			this.notifyThread.interrupt();
			this.notifyThread = null;
		}
	}

	@Override
	public final boolean open(String localAddr, int port, String multicastAddr) {
		return super.open(localAddr, port, multicastAddr);
	}
}
