/*
 * Runs the SSDP receive loops on top of MulticastSocketWrapper and passes each parsed packet to
 * the ResponseHandler keyed by its uppercased start line. One instance is the Runnable for two
 * threads: the one stored in searchThread reads the search socket, and the one in notifyThread
 * reads the group socket. stop closes the sockets first, which makes the blocked receives return
 * null and ends both loops before the joins.
 */
package com.torletro.dms.spark.ssdp;

import java.net.DatagramPacket;
import java.util.HashMap;

import com.torletro.dms.spark.util.Log2;

public final class SsdpReceiver extends MulticastSocketWrapper implements Runnable {
	private static final String LOG_TAG = "SSDPMUScoket";

	//receiver
	private HashMap<String, ResponseHandler> handlers = new HashMap<String, ResponseHandler>();

	/**
	 * run compares the current thread with these fields, so a thread that matches neither returns
	 * at once.
	 */
	Thread searchThread = null;
	Thread notifyThread = null;

	/**
	 * Each loop writes only its own pair. Both are cleared after a successful dispatch.
	 */
	String searchText;
	String notifyText;

	SsdpRequest searchRequest;
	SsdpRequest notifyRequest;

	private SsdpReceiver(String ip, String groupIp) {
		super(ip, groupIp);

	}

	public SsdpReceiver(String ip) {
		this(ip, "239.255.255.250");
	}

	/**
	 * Registers a handler for packets whose start line matches, ignoring case.
	 */
	public final void addHandler(String startLine, ResponseHandler handler) {
		handlers.put(startLine.toUpperCase(), handler);
	}

	public final void removeHandler(String startLine) {
		handlers.remove(startLine.toUpperCase());
	}

	@Override
	public final void run() {

		Thread thread = Thread.currentThread();
		if(searchThread == thread) {
			while(!searchThread.isInterrupted()) {
				Thread.yield();

				DatagramPacket packet = receive();
				// An interrupt alone does not unblock receive. Only a null packet, from a closed
				// socket or an I/O error, ends this loop.
				if(packet == null) {
					Log2.warn(LOG_TAG, "mSearchResponderThread null packet");
					break;
				}
				try {
					// Handlers run on this thread, so a slow handler delays the next read.
					searchText = new String(packet.getData(), 0, packet.getLength());
					searchRequest = new SsdpRequest(searchText);
					dispatch(searchRequest, packet.getAddress().getHostAddress(), packet.getPort());
					searchText = null;
					searchRequest = null;
				} catch (SsdpException e) {
					e.printStackTrace();
				}
			} // while

			return;

		}


		if(notifyThread == thread) {
			while(!notifyThread.isInterrupted()) {
				Thread.yield();

				DatagramPacket packet = receiveNotify();
				if(packet == null) {
					Log2.warn(LOG_TAG, "mSearchNotifyThread null packet");
					break;
				}

				try {
					notifyText = new String(packet.getData(), 0, packet.getLength());
					notifyRequest = new SsdpRequest(notifyText);
					dispatch(notifyRequest, packet.getAddress().getHostAddress(), packet.getPort());
					notifyText = null;
					notifyRequest = null;
				} catch (SsdpException e) {
					e.printStackTrace();
				}
			} // while

			return;

		}


	} // end of run()


	/**
	 * Matches the whole start line. For example, "m-search * http/1.1" finds the "M-SEARCH *
	 * HTTP/1.1" handler, but extra spaces do not match. Packets with no handler are ignored.
	 */
	private void dispatch(SsdpRequest request, String remoteIp, int remotePort) {
		String start = request.getStartLine().toUpperCase();
		ResponseHandler handler = handlers.get(start);
		if(handler != null) {
			handler.handle(request, remoteIp, remotePort);
		}
	}


	/**
	 * Stop all threads and close the SSDP communication channels.
	 */
	public final void stop() {

		// Closing comes first because it makes the blocked receive calls fail, which lets the
		// joins below finish.
		super.close();

		if(searchThread != null) {
			searchThread.interrupt();
			try {
				searchThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			searchThread = null;
		}


		if(notifyThread != null) {
			notifyThread.interrupt();
			try {
				notifyThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			notifyThread = null;
		}

	}

	@Override
	public final boolean open(String bindAddr, int port, String groupAddr) {
		return super.open(bindAddr, port, groupAddr);
	}

}
