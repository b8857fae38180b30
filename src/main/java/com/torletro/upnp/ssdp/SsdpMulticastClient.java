package com.torletro.upnp.ssdp;

import com.torletro.upnp.util.DebugLog;
import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.Locale;

/**
 * One Runnable serves two threads. The thread stored in responderThread reads socket, and the one
 * in notifyThread reads listenSocket. Each loop runs until its field stops naming the running
 * thread or a receive fails.
 */
public final class SsdpMulticastClient extends MulticastUdpSocket implements
		Runnable {

	private HashMap<String, SsdpHandler> handlers;
	public Thread responderThread;
	public Thread notifyThread;
	String lastResponse;
	String lastNotify;
	SsdpRequest responseMessage;
	SsdpRequest notifyMessage;

	public SsdpMulticastClient(String anAddr) {
		this(anAddr, "239.255.255.250");
	}

	private SsdpMulticastClient(String anAddr, String anMAddr) {
		super(anAddr, anMAddr);
		this.handlers = new HashMap<String, SsdpHandler>();
		this.responderThread = null;
		this.notifyThread = null;
	}

	public final void registerHandler(String aStartLine, SsdpHandler aHandler) {
		// Keys are upper-cased in Locale.US so matching ignores case and does not change with the
		// device locale.
		this.handlers.put(aStartLine.toUpperCase(Locale.US), aHandler);
	}

	public final void unregisterHandler(String aStartLine) {
		this.handlers.remove(aStartLine.toUpperCase(Locale.US));
	}

	@Override
	public final void run() {
		Thread localThread = Thread.currentThread();

		while (this.responderThread == localThread) {

			Thread.yield();

			DatagramPacket dg = receive();
			// A closed socket makes receive return null, which ends this loop; stop relies on that
			// to free a blocked thread.
			if (dg == null) {
				DebugLog.debug("SSDPMUScoket", "mSearchResponderThread null packet");
				break;
			}
			try {
				lastResponse = new String(dg.getData(), 0, dg.getLength());
				this.notifyMessage = new SsdpRequest(lastResponse);
				SsdpRequest message = this.notifyMessage;
				dg.getAddress().getHostAddress();
				dg.getPort();
				dispatch(message);

				lastResponse = null;
				this.notifyMessage = null;
				continue;
			} catch (SsdpException e) {
				// A malformed packet is skipped and the loop keeps reading.
				e.printStackTrace();
			}
		}

		while (this.notifyThread == localThread) {

			Thread.yield();

			DatagramPacket dg = receiveNotify();
			if (dg == null) {

				DebugLog.debug("SSDPMUScoket", "mSearchNotifyThread null packet");
				break;
			}
			try {
				lastNotify = new String(dg.getData(), 0, dg.getLength());
				this.responseMessage = new SsdpRequest(lastNotify);
				SsdpRequest message = this.responseMessage;
				dg.getAddress().getHostAddress();
				dg.getPort();
				dispatch(message);
				lastNotify = null;
				this.responseMessage = null;
			} catch (SsdpException e) {
				e.printStackTrace();
			}
		}
	}

	private void dispatch(SsdpRequest aCmd) {
		// Handlers are keyed by the entire start line, e.g. "NOTIFY * HTTP/1.1", not just the
		// method; lines with no handler are dropped.
		String cmdName = aCmd.getStartLine().toUpperCase(Locale.US);
		SsdpHandler handler = this.handlers.get(cmdName);
		if (handler == null) {
			return;
		}
		handler.handle(aCmd);
	}

	public final void stop() {
		// Closing first unblocks receive, because interrupt alone does not wake a thread blocked
		// in DatagramSocket.receive.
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
	public final boolean open(String anAddr, int aPort, String anMAddr) {
		return super.open(anAddr, aPort, anMAddr);
	}
}
