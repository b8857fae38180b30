/*
 * Wraps two multicast UDP sockets for SSDP on port 1900. One is a sending socket tied to a local
 * interface and used by send and receive. The other is a listening socket bound to the port on all
 * addresses; it joins the multicast group and feeds receiveNotify. The constructor opens both at
 * once and only logs failures, so receive, receiveNotify and send check for null sockets before
 * use. close releases and nulls both sockets, and finalize calls it.
 */
package com.torletro.upnp.ssdp;

import com.torletro.upnp.util.DebugLog;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class MulticastUdpSocket {

	/**
	 * Each socket gets its own 1024-byte buffer that every receive reuses, so a returned packet's
	 * data is overwritten by the next receive on the same socket, and longer datagrams are cut to
	 * 1024 bytes.
	 */
	public MulticastUdpSocket(String localAddr, String multicastAddr) {
		this.socket = null;
		this.listenSocket = null;
		this.multicastGroup = null;
		this.networkInterface = null;
		this.receiveBuffer = new byte[1024];
		this.notifyBuffer = new byte[1024];

		// The result of open is dropped; on failure, fields set before the error keep their values
		// and the rest stay null.
		open(localAddr, MULTICAST_PORT, multicastAddr);
	}

	@Override
	protected void finalize() {
		close();
	}

	public InetSocketAddress multicastGroup;
	public MulticastSocket socket;
	private NetworkInterface networkInterface;
	private MulticastSocket listenSocket;
	private byte[] receiveBuffer;
	private byte[] notifyBuffer;

	public final String getLocalHostAddress() {
		if (this.multicastGroup == null) {
			return "";
		}
		if (this.networkInterface == null) {
			return "";
		}
		InetAddress targetGroup = this.multicastGroup.getAddress();
		for (Enumeration<InetAddress> addrList = this.networkInterface
				.getInetAddresses(); addrList.hasMoreElements();) {
			InetAddress localAddress = addrList.nextElement();
			// Returns when both are IPv6 or both are IPv4; a mixed pair reaches continue.
			if ((!(targetGroup instanceof Inet6Address))
					|| (!(localAddress instanceof Inet6Address))) {
				if ((!(targetGroup instanceof Inet4Address))
						|| (!(localAddress instanceof Inet4Address))) {
					continue;
				}
				return localAddress.getHostAddress();
			}

			return localAddress.getHostAddress();
		}

		return "";
	}

	private boolean openSockets(InetAddress localAddr, int port, String multicastAddr) {
		try {
			// Created unbound so reuse can be set first; setInterface picks the outgoing interface
			// for multicast sends, and a TTL of 4 limits how many router hops they cross.
			this.socket = new MulticastSocket(null);
			this.socket.setInterface(localAddr);
			this.socket.setReuseAddress(true);
			this.socket.setTimeToLive(4);
			InetSocketAddress anyLocalAddress = new InetSocketAddress(port);

			this.multicastGroup = new InetSocketAddress(
					InetAddress.getByName(multicastAddr), port);

			this.networkInterface = NetworkInterface.getByInetAddress(localAddr);

			// Bound to the port on the wildcard address, with address reuse set before binding so
			// other SSDP listeners on this host can share port 1900; joinGroup then delivers group
			// traffic on the chosen interface.
			this.listenSocket = new MulticastSocket(null);
			this.listenSocket.setReuseAddress(true);
			this.listenSocket.bind(anyLocalAddress);
			this.listenSocket.setTimeToLive(4);
			this.listenSocket.joinGroup(this.multicastGroup,
					this.networkInterface);

			return true;
		} catch (Exception e) {
			DebugLog.warnException(TAG, e);
		}
		return false;
	}

	/**
	 * Closes the sending socket, then leaves the group and closes the listening socket. A failing
	 * step is logged, the remaining steps still run, and false is returned if any step threw. Both
	 * socket fields end null, so later receive and send calls return null or false.
	 */
	public final boolean close() {
		boolean isSuccess = true;

		if (this.socket != null) {
			try {
				if (!this.socket.isClosed()) {
					this.socket.close();
				}
			} catch (Exception e) {
				DebugLog.warn(TAG, "[mMsocket]" + e);
				isSuccess = false;
			}
			this.socket = null;
		}

		if ((this.listenSocket != null) && (!this.listenSocket.isClosed())) {
			try {
				this.listenSocket.leaveGroup(this.multicastGroup,
						this.networkInterface);
			} catch (Exception e) {
				isSuccess = false;
				DebugLog.warn(TAG, "[mListenSocket] leaveGroup fail, " + e);
			}
			try {
				this.listenSocket.close();
			} catch (Exception e) {
				DebugLog.warn(TAG, "[mListenSocket] close socket error, " + e);
				isSuccess = false;
			}
			this.listenSocket = null;
		}

		return isSuccess;
	}

	/**
	 * Resolves the local address and opens both sockets. It overwrites the socket fields without
	 * closing earlier ones, so call close before reopening.
	 */
	public boolean open(String localAddr, int port, String multicastAddr) {
		try {
			return openSockets(InetAddress.getByName(localAddr), port, multicastAddr);
		} catch (Exception e) {
			DebugLog.warnException(TAG, e);
		}
		return false;
	}

	/**
	 * Blocks on the sending socket, which receives replies addressed to its own port. Returns null
	 * when not opened or when receive throws, as it does when another thread closes the socket;
	 * callers treat null as the end of input.
	 */
	public final DatagramPacket receive() {
		DatagramPacket packet = null;
		if (this.socket == null) {
			DebugLog.debug(TAG, "[receive] null socket...");
			return null;
		}
		packet = new DatagramPacket(this.receiveBuffer, this.receiveBuffer.length);
		try {
			this.socket.receive(packet);
		} catch (Exception e) {
			DebugLog.warnException(TAG, e);
			packet = null;
		}
		return packet;
	}

	/**
	 * Same contract as receive, but reads group traffic from the listening socket.
	 */
	public final DatagramPacket receiveNotify() {
		DatagramPacket packet = null;
		if (this.listenSocket == null) {
			DebugLog.debug(TAG, "[receiveNotify] null socket...");
			return null;
		}
		packet = new DatagramPacket(this.notifyBuffer, this.notifyBuffer.length);
		try {
			this.listenSocket.receive(packet);
		} catch (Exception e) {
			DebugLog.warnException(TAG, e);
			packet = null;
		}
		return packet;
	}

	/**
	 * Encodes msg with the platform default charset and sends it as one datagram to host on port
	 * 1900, the same value as MULTICAST_PORT. Returns false when not opened, when host cannot be
	 * resolved or when sending fails.
	 */
	public final boolean send(String host, String msg) {
		boolean isSuccess = true;
		if (this.socket == null) {
			DebugLog.debug(TAG, "[msend] null socket...");
			return false;
		}
		try {
			InetAddress address = InetAddress.getByName(host);
			byte[] data = msg.getBytes();
			DatagramPacket packet = new DatagramPacket(data, data.length, address, 1900);
			DebugLog.debug(TAG, "[msend] socket msending ...");
			this.socket.send(packet);
		} catch (UnknownHostException e) {
			DebugLog.warn(TAG, "multicast group = " + host);
			DebugLog.warnException(TAG, e);
			isSuccess = false;
		} catch (IOException e) {
			DebugLog.warn(TAG, "addr = " + this.socket.getLocalAddress().getHostName());
			DebugLog.warn(TAG, "port = " + this.socket.getLocalPort());
			DebugLog.warnException(TAG, e);
			isSuccess = false;
		}

		return isSuccess;
	}

	static private final String TAG = "MUSocket";
	static private final int MULTICAST_PORT = 1900;

}
