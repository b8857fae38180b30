/*
 * Advertises a UPnP media server or renderer over SSDP and answers searches for it. start2 opens
 * an SsdpReceiver on the first host address and registers a SearchResponder for M-SEARCH requests.
 * It then sends byebye notices and starts an advertiser thread running run, which repeats
 * ssdp:alive notices for the root device, the uuid, the device type and each service type.
 * Searches are answered on a thread pool after a random delay bounded by the MX header. stop
 * undoes these steps in reverse. A non-null receiver marks the device as started.
 */
package com.torletro.dms.spark.ssdp;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.torletro.dms.spark.util.FileUtil;
import com.torletro.dms.spark.util.Log2;
import com.torletro.upnp.util.HostInterface;

public final class SsdpDevice implements Runnable {
	private static final String LOG_TAG = "SSDPDevice";

	private SsdpReceiver      receiver         = null;
	/**
	 * Read on every send, so LOCATION always carries the current value.
	 */
	public  String            httpPort         = "";

	/**
	 * Sent as the USN on its own, and matched as a search target.
	 */
	String uuid = null;
	/**
	 * Seconds advertised in CACHE-CONTROL max-age on alive notices and search replies.
	 */
	private int               maxAge           = 1800;
	private int               notifyIntervalSeconds = 20;

	private String            serverString     = "Android, UPnP/1.0, Example Media Server/1.0.0";

	ArrayList<String>         serviceTypes     = new ArrayList<String>();
	String                    deviceType;
	private Thread            advertiserThread = null;


	/**
	 * Only "DMS" and "DMR" configure types. Any other kind leaves deviceType null and serviceTypes
	 * empty.
	 */
	public SsdpDevice(String deviceKind, String uuid){
		this.uuid = uuid;
		if(deviceKind.equals("DMS")){
			addServiceType("urn:schemas-upnp-org:service:ContentDirectory:1");
			addServiceType("urn:schemas-upnp-org:service:ConnectionManager:1");
			deviceType = "urn:schemas-upnp-org:device:MediaServer:1";
		} else {
			if(deviceKind.equals("DMR")){
				addServiceType("urn:schemas-upnp-org:service:AVTransport:1");
				addServiceType("urn:schemas-upnp-org:service:ConnectionManager:1");
				addServiceType("urn:schemas-upnp-org:service:RenderingControl:1");
				deviceType = "urn:schemas-upnp-org:device:MediaRenderer:1";
			}
		}
	}

	@Override
	protected final void finalize() {
	}

	/**
	 * Runs each search on a pool of up to 10 threads with a one-slot queue; idle threads, core
	 * ones included, exit after 10 seconds. When all threads are busy and the slot is taken,
	 * execute throws, and handle falls back to a fresh thread, so no search is refused.
	 */
	final class SearchResponder implements ResponseHandler {
		int corePoolSize = 10, maxPoolSize = 10;
		long keepAliveTime = 10L;
		ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(1);
		private ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
		{
			executor.allowCoreThreadTimeOut(true);
		}

		@Override
		protected final void finalize() {

			executor.shutdown();
		}

		@Override
		public final void handle(SsdpRequest request, String senderIp, int senderPort) {

			/**
			 * This task will do the following steps:
			 * 1. Wait for a random delay.
			 * 2. Reply M-Search response
			 */
			final class SearchTask implements Runnable {
				SsdpRequest request = null;
				String      senderIp = null;
				int         senderPort = 0;

				public SearchTask(SsdpRequest request, String senderIp, int senderPort) {
					this.request    = request;
					this.senderIp   = senderIp;
					this.senderPort = senderPort;
				}

				@Override
				public final void run() {
					// [Step 1] ========================================================
					int mx = 0;
					// A missing MX header gives "" from getHeader. Integer.valueOf rejects that,
					// which leaves mx at 0.
					try {
						mx = Integer.valueOf(request.getHeader("MX"));
					} catch (NumberFormatException nfex) {
						Log2.printException(LOG_TAG, nfex);
					}

					// Clamps the delay window to between 1 and 5 seconds. For example, MX 8
					// becomes 5000 ms and MX 0 or missing becomes 1000 ms, and the reply then
					// waits a random time within that window.
					if (mx > 5) {
						mx = 5;
					} else if (mx <= 0) {
						mx = 1;
					}
					mx *= 1000;

					long delay = FileUtil.randomBetween(0, mx);

					try {
						// An interrupt only cuts the delay short; the reply is still sent.
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						Log2.printException(LOG_TAG, e);
					}

					// [Step 2] ========================================================
					String searchTarget = request.getHeader("ST");
					// ssdp:all gets one reply for each advertised target: the root device, the
					// uuid, the device type, then each service type.
					if(searchTarget.equalsIgnoreCase("ssdp:all")) {
						sendResponse("upnp:rootdevice", senderIp, senderPort);
						sendResponse(uuid, senderIp, senderPort);
						sendResponse(deviceType, senderIp, senderPort);
						for(int j=0; j<serviceTypes.size(); j++){
							sendResponse(serviceTypes.get(j).toString(), senderIp, senderPort);
						}
						return;
					}
					// A service type is answered only when this device advertises it.
					boolean advertisedService = false;
					for(int j=0; j<serviceTypes.size(); j++){
						advertisedService |= searchTarget.equalsIgnoreCase(serviceTypes.get(j));
					}
					// Echoes the searcher's own ST spelling back, even when the match ignored
					// case.
					if(searchTarget.equalsIgnoreCase("upnp:rootdevice")
							|| searchTarget.equalsIgnoreCase(uuid)
							|| searchTarget.equalsIgnoreCase(deviceType)
							|| advertisedService) {
						sendResponse(searchTarget, senderIp, senderPort);
					}
				}
			}

			try {
				executor.execute(new SearchTask(request, senderIp, senderPort));
			} catch (RejectedExecutionException rejecty) {
				new Thread(new SearchTask(request, senderIp, senderPort)).start();
			}
		} // end of handle()
	} // end of SearchResponder


	/**
	 * Each cycle waits 50 to 100 ms, sends the full alive set twice with 100 ms between, then
	 * sleeps notifyIntervalSeconds. For a DMS, the 3 fixed notices plus 2 service notices, sent
	 * twice, make 10 packets per cycle. An interrupt ends the loop, usually through
	 * InterruptedException thrown by a sleep.
	 */
	@Override
	public final void run() {
		try {
			while(!advertiserThread.isInterrupted()) {
				Thread.sleep(FileUtil.randomBetween(50, 100));

				for(int i=0; i<2; i++) {
					sendNotify("ssdp:alive", uuid + "::upnp:rootdevice", "upnp:rootdevice");
					sendNotify("ssdp:alive", uuid, uuid);
					sendNotify("ssdp:alive", uuid + "::" + deviceType, deviceType);

					for(int j=0; j<serviceTypes.size(); j++){
						sendNotify("ssdp:alive", uuid + "::" + serviceTypes.get(j).toString(), serviceTypes.get(j).toString());
					}

					Thread.sleep(100);
				}
				Thread.sleep(notifyIntervalSeconds*1000);
			}
		} catch (InterruptedException e) {
			Log2.printException(LOG_TAG, e);
		}
	}

	/**
	 * Alive notices carry LOCATION, SERVER, CACHE-CONTROL and NT. Byebye notices carry only HOST,
	 * NTS and USN. Any other NTS sends just the start line. Every notice goes through sendSearch
	 * to the SSDP group on port 1900.
	 */
	private void sendNotify(String NTS, String usn, String nt){
		// Does nothing before start2 or after stop, while receiver is null.
		if(receiver == null) return;

		SsdpRequest request = new SsdpRequest();
		request.setStartLine("NOTIFY * HTTP/1.1");

		if(NTS.equals("ssdp:alive")){
			try {
				request.setHeader("LOCATION", "http://" + getBaseHost() + ":" + httpPort + "/");
				request.setHeader("HOST",         "239.255.255.250:1900");
				request.setHeader("SERVER",       serverString);
				request.setHeader("NTS",          NTS);
				request.setHeader("USN",          usn);
				request.setHeader("CACHE-CONTROL", "max-age=" + maxAge);
				request.setHeader("NT",            nt);
			} catch (SsdpException e) {
				e.printStackTrace();
			}
		} else {
			if(NTS.equals("ssdp:byebye")){
				try {
					request.setHeader("HOST", "239.255.255.250:1900");
					request.setHeader("NTS",  NTS);
					request.setHeader("USN",  usn);
				} catch (SsdpException e) {
					e.printStackTrace();
				}
			}
		}


		String packetString = request.toPacketString();
		if(receiver == null) {
			Log2.error(LOG_TAG, "[sendNotify] null socket!!");
			return;
		}
		receiver.sendSearch("239.255.255.250", packetString);
	}

	/**
	 * Binds only to the first address HostInterface reports. Both threads run the same receiver,
	 * which picks its role by comparing the current thread.
	 */
	private boolean startReceivers() {


		// With no host address nothing is opened, and start2 stops early.
		int size = HostInterface.countAddresses();
		if(size > 0){
			receiver = new SsdpReceiver(HostInterface.getAddress());

			// The "ip:port -> group" suffix is added to thread names only when getLocalIp finds an
			// address of the group's family.
			StringBuffer buff = new StringBuffer("");
			String ip = receiver.getLocalIp();
			if(ip != null && ip.length() > 0) {
				buff.append(receiver.getLocalIp()).append(':').append(receiver.searchSocket.getLocalPort());
				buff.append(" -> ").append(receiver.getGroupHostAddress());
			}

			// Each thread field is assigned before that thread starts, because run compares the
			// current thread with these fields to choose its loop.
			receiver.searchThread = new Thread(receiver, new StringBuffer("SSDP Device Search Responder/").append(buff.toString()).toString());
			receiver.searchThread.start();
			receiver.notifyThread = new Thread(receiver, new StringBuffer("SSDP Notify Receiver/").append(buff.toString()).toString());
			receiver.notifyThread.start();
			return true;
		}
		return false;
	}

	/**
	 * Sends the byebye set twice, 100 ms apart, so a lost datagram gets a second chance. An
	 * interrupt only shortens the pause.
	 */
	private void sendByeBye(){
		for(int i=0; i<2; i++) {
			sendNotify("ssdp:byebye", uuid + "::upnp:rootdevice", "upnp:rootdevice");
			sendNotify("ssdp:byebye", uuid, uuid);
			sendNotify("ssdp:byebye", uuid + "::" + deviceType, deviceType);

			for(int j=0; j<serviceTypes.size(); j++){
				sendNotify("ssdp:byebye", uuid + "::" + serviceTypes.get(j).toString(), serviceTypes.get(j).toString());
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	public final void start2() {
		if(receiver != null)
			return;

		if(!startReceivers()) {
			Log2.warn(LOG_TAG, "[start] skip! due to initMUSocket failed.");
			return;
		}


		receiver.addHandler("M-SEARCH * HTTP/1.1", new SearchResponder());

		StringBuffer buff = new StringBuffer("SSDP Device Advertiser/");
		String ip = receiver.getLocalIp();
		if(ip != null && ip.length() > 0) {
			buff.append(receiver.getLocalIp()).append(':').append(receiver.searchSocket.getLocalPort());
			buff.append(" -> ").append(receiver.getGroupHostAddress());
		}

		// Sends byebye before the first alive so control points drop any cached entry for this
		// uuid before the fresh announcements arrive.
		sendByeBye();
		advertiserThread = new Thread(this, buff.toString());
		advertiserThread.start();

	}

	public final void stop(Boolean sendByeBye) {


		if(receiver == null)
			return;

		// Sent while the receiver's sockets are still open, since sendNotify goes through them.
		if(sendByeBye){
			sendByeBye();
		}


		// Removing the handler stops new searches from being scheduled. Tasks already running
		// reach sendResponse, which returns early once receiver is null.
		receiver.removeHandler("M-SEARCH * HTTP/1.1");

		// The interrupt wakes the advertiser from its sleeps, and join waits for it to exit before
		// the sockets close.
		if(advertiserThread != null) {
			advertiserThread.interrupt();
			try {
				advertiserThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			advertiserThread = null;
		}

		if(receiver != null) {
			receiver.stop();
			receiver = null;
		}


	}

	private void addServiceType(String type){
		serviceTypes.add(type);
	}

	/**
	 * Unicasts a 200 OK for one target to the searcher's address and port, with LOCATION built
	 * from the interface address and httpPort.
	 */
	final void sendResponse(String service_type, String senderIp, int senderPort){

		if(receiver == null) return;

		SsdpResponse response = null;

		String baseurl = "http://" + getBaseHost() + ":" + httpPort + "/";

		try {
			response = new SsdpResponse(service_type, this.uuid, baseurl, maxAge, serverString,"");
		} catch (SsdpException e) {
			e.printStackTrace();
		}

		receiver.send(senderIp, senderPort, response.toPacketString());
	}

	/**
	 * Empty until started. After that it is the interface address of the group's family, used as
	 * the LOCATION host.
	 */
	private String getBaseHost(){
		if(receiver == null) return "";
		return receiver.getLocalIp().toString();
	}


}
