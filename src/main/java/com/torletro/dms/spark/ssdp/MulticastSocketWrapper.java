/*
 * Manages the two UDP sockets of an SSDP endpoint on port 1900. The constructor opens both: a
 * group socket bound to the port and joined to the multicast group on the interface that owns the
 * given local address, and an unjoined socket that sends searches, notices and unicast replies and
 * receives datagrams addressed to it. receive and receiveNotify each read from one of these
 * sockets into a fixed buffer. Failures are logged and reported as false or null rather than
 * thrown. close releases both sockets; a second call finds the fields already null and does
 * nothing.
 */
package com.torletro.dms.spark.ssdp;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

import com.torletro.dms.spark.util.Log2;

public class MulticastSocketWrapper {
	private static final String LOG_TAG = "MUSocket";
	/**
	 * Never bound explicitly, so Java binds it to an ephemeral port on its first send or receive.
	 * It is package-visible so SsdpDevice can read its local port.
	 */
	MulticastSocket searchSocket = null;
	private MulticastSocket notifySocket = null;
	/**
	 * Group address and port set by openSockets; getLocalIp picks an interface address of the same
	 * family as this address.
	 */
	private InetSocketAddress group = null;
	private NetworkInterface networkInterface = null;

	/**
	 * Each receive method reuses its own buffer. Datagrams longer than 1024 bytes are truncated,
	 * and a returned packet's data is overwritten by the next call on the same socket.
	 */
	private byte[] receiveBuffer = new byte[1024];
	private byte[] notifyBuffer = new byte[1024];


	/**
	 * The result of open is dropped, so a failed open only shows up later as null or false
	 * results.
	 */
	public MulticastSocketWrapper(String ip, String groupIp) {
		open(ip, 1900, groupIp);
	}

	@Override
	protected void finalize() {

		close();

	}

	/**
	 * Walks the joined interface's addresses and returns the first one of the group's family. For
	 * example, an IPv4 group yields the interface's first IPv4 address. Returns an empty string
	 * before a successful open or when no address matches.
	 */
	public final String getLocalIp() {
		if(group != null && networkInterface != null) {
			InetAddress addr = group.getAddress();
			for(Enumeration<?> e = networkInterface.getInetAddresses();
					e.hasMoreElements();) {
				InetAddress ip = (InetAddress) e.nextElement();
				if(addr instanceof Inet6Address && ip instanceof Inet6Address) {
					return ip.getHostAddress();
				}
				if(addr instanceof Inet4Address && ip instanceof Inet4Address) {
					return ip.getHostAddress();
				}
			}
		}
		return "";
	}

	/**
	 * Requires group to have been set by openSockets.
	 */
	public final String getGroupHostAddress(){
		return group.getAddress().getHostAddress();
	}

	private boolean openSockets(InetAddress addr, int port, String groupAddress){
		try {
			searchSocket = new MulticastSocket(null);
			searchSocket.setReuseAddress(true);
			searchSocket.setTimeToLive(4);

			// the socket for receive notify
			InetSocketAddress bindaddr = new InetSocketAddress(port);
			group = new InetSocketAddress(InetAddress.getByName(groupAddress), port);
			// Looks up the interface by the local address, so joinGroup and getLocalIp both use
			// the interface that owns it.
			networkInterface = NetworkInterface.getByInetAddress(addr);
			notifySocket = new MulticastSocket(null);
			notifySocket.setReuseAddress(true);
			// Address reuse is set before binding to the wildcard address. This lets other SSDP
			// listeners on the same host share port 1900.
			notifySocket.bind(bindaddr);
			notifySocket.setTimeToLive(4);
			notifySocket.joinGroup(group, networkInterface);

			return true;
		} catch(Exception e) {
			Log2.printException(LOG_TAG, e);
		}

		return false;
	}

	public boolean open(String localhost, int port, String groupAddress) {
		try {
			InetAddress addr = InetAddress.getByName(localhost);
			return openSockets(addr, port, groupAddress);
		} catch (Exception e) {
			Log2.printException(LOG_TAG, e);
		}
		return false;
	}

	/**
	 * Each step is tried separately, so one failure still lets the later steps run. The result is
	 * false if any step threw.
	 */
	public final boolean close() {
		boolean result = true;
		if(searchSocket != null) {
			try {
				if(!searchSocket.isClosed()) {
					searchSocket.close();
				}
			} catch(Exception e) {
				Log2.error(LOG_TAG, "[mMsocket]" + e);
				result = false;
			}
			searchSocket = null;
		}
		// Leaves the group on the same interface it was joined on before closing the socket.
		if(notifySocket != null && !notifySocket.isClosed()) {
			try {
				notifySocket.leaveGroup(group, networkInterface);
			} catch(Exception e) {
				Log2.error(LOG_TAG, "[mListenSocket] leaveGroup fail, " + e);
				result = false;
			}
			try {
				notifySocket.close();
			} catch(Exception e) {
				Log2.error(LOG_TAG, "[mListenSocket] close socket error, " + e);
				result = false;
			}
			notifySocket = null;
		}
		return result;
	}

	/**
	 * Blocks until a datagram arrives. Returns null when the socket is missing or receive throws,
	 * which includes the exception raised when close runs during the wait.
	 */
	public final DatagramPacket receive(){
		if(searchSocket == null) {
			Log2.warn(LOG_TAG, "[receive] null socket...");
			return null;
		}

		DatagramPacket recv = new DatagramPacket(receiveBuffer, receiveBuffer.length);
		try {
			searchSocket.receive(recv);
			return recv;
		} catch (Exception e) {
			Log2.printException(LOG_TAG, e);
		}
		return null;
	}

	public final DatagramPacket receiveNotify(){
		if(notifySocket == null) {
			Log2.warn(LOG_TAG, "[receiveNotify] null socket...");
			return null;
		}

		DatagramPacket recv = new DatagramPacket(notifyBuffer,notifyBuffer.length);
		try {
			notifySocket.receive(recv);
			return recv;
		} catch (Exception e) {
			Log2.printException(LOG_TAG, e);
		}
		return null;
	}

	/**
	 * Unicasts through the search socket and is used for search replies. The message is encoded
	 * with the platform default charset.
	 */
	public boolean send(String host, int port, String message) {
		try {
			InetAddress addr = InetAddress.getByName(host);
			byte[] data = message.getBytes();
			DatagramPacket packet = new DatagramPacket(data, data.length, addr, port);
			searchSocket.send(packet);
			return true;
		} catch(Exception e) {
			Log2.printException(LOG_TAG, e);
		}
		return false;
	}

	/**
	 * Always targets port 1900 on the given group, sending from the search socket's own port.
	 */
	public final boolean sendSearch(String group, String message) {
		if(searchSocket == null) {
			Log2.warn(LOG_TAG, "[msend] null socket...");
			return false;
		}

		try {
			InetAddress groupAddr = InetAddress.getByName(group);
			byte[] data = message.getBytes();
			DatagramPacket packet = new DatagramPacket(data, data.length, groupAddr, 1900);
			searchSocket.send(packet);
			return true;
		} catch (UnknownHostException uhex) {
			Log2.error(LOG_TAG, "multicast group = " + group);
			Log2.printException(LOG_TAG, uhex);
		} catch (Exception e) {
			Log2.printException(LOG_TAG, e);

		}
		return false;
	}
}
