package com.torletro.dms.server;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.torletro.dms.spark.ssdp.SsdpDevice;
import com.torletro.dms.spark.util.FileUtil;
import com.torletro.dms.spark.util.Log2;
import com.torletro.upnp.util.HostInterface;
import com.torletro.jsbridge.WebViewBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * UPnP media server (DMS) and its HTTP server, driven from the JavaScript side.
 */
public final class DmsServer {

	/** Global UPnP Device Server */
	static DmsManager sharedServer;

	/** Global Device Access Control List */
	private static AccessControl accessList;

	/** Queue for holding tasks */
	private static ArrayBlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<Runnable>(3);

	/** ThreadPool for executing tasks */
	static ThreadPoolExecutor threadPool = null;

	/* Bridge to the JavaScript side */
	WebViewBridge bridge = null;

	/** Synchronization lock */
	protected final Object lock = new Object();

	/** UPnP HTTP server */
	private UpnpHttpServer httpServer = null;

	/** Multicast SSDP device */
	private SsdpDevice upnpDevice = null;

	/** Timer to issue retry task on failure */
	private Timer retryTimer = null;

	private String callbackName = null;

	/** Activity of the bridge */
	Activity host = null;

	/**
	 * @param host
	 */
	public DmsServer(WebViewBridge host) {
		setDmsStatus("Stopped");
		bridge = host;
		this.host = bridge.getActivity();
		callbackName = "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI";

		// Receives Network State not available/available notifications
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		NetworkReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
					Log2.info(tag, "[initWifiStateObserver] SUPPLICANT_STATE_CHANGED_ACTION");
					String wifiStatus = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE).toString();
					if (wifiStatus.equalsIgnoreCase("DISCONNECTED")) {
						Log2.info(tag, "[initWifiStateObserver] SUPPLICANT_STATE_CHANGED_ACTION DISCONNECTED m_HTTPStatus=" + httpStatus
								+ ", m_DMSStatus=" + dmsStatus);
						Log2.info(tag, "[initWifiStateObserver] SUPPLICANT_STATE_CHANGED_ACTION DISCONNECTED mHandleNetworkChange="
								+ handlingNetworkChange);
						// Status strings are only ever assigned from literals, so reference
						// comparison matches here. Keep assigning literals if this comparison
						// stays.
						if (((httpStatus != "Stopped") && !handlingNetworkChange)) {
							// Only the first disconnect event stops the servers. Repeated events
							// are ignored until a Wi-Fi or Ethernet reconnect clears the flag at
							// the branch below.
							handlingNetworkChange = true;
							if (dmsStatus != "Stopped") {
								stopDms(false);
								stopHttpServer();
								// This records that the DMS was running, so handleNetworkChange
								// brings back the full DMS and not just the HTTP server.
								needRestartDms = true;
							} else {
								stopHttpServer();
								restartHttp = true;
							}
						}
					}
				} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					int nNetworkType = networkInfo.getType();
					Boolean isConnected = networkInfo.isConnected();
					Log2.info(tag, "[initWifiStateObserver] CONNECTIVITY_ACTION");
					Log2.info(tag, "[initWifiStateObserver] CONNECTIVITY_ACTION nNetworkType=" + nNetworkType);
					Log2.info(tag, "[initWifiStateObserver] CONNECTIVITY_ACTION isConnected=" + isConnected);
					Log2.info(tag, "[initWifiStateObserver] CONNECTIVITY_ACTION mHandleNetworkChange=" + handlingNetworkChange);
					Log2.info(tag, "[initWifiStateObserver] CONNECTIVITY_ACTION m_HTTPStatus = " + httpStatus);
					Log2.info(tag, "[initWifiStateObserver] CONNECTIVITY_ACTION m_DMSStatus = " + dmsStatus);
					if ((((nNetworkType == ConnectivityManager.TYPE_WIFI) || (nNetworkType == ConnectivityManager.TYPE_ETHERNET))
							&& isConnected)) {
						// A restart happens only if an earlier disconnect, or a failed start, set
						// handlingNetworkChange. Otherwise a connect event does nothing.
						if (handlingNetworkChange) {
							handlingNetworkChange = false;
							handleNetworkChange();
						}
					} else if (((nNetworkType == ConnectivityManager.TYPE_WIFI) || (nNetworkType == ConnectivityManager.TYPE_ETHERNET))
							&& (!isConnected)) {
						if ((httpStatus != "Stopped") && !handlingNetworkChange) {
							handlingNetworkChange = true;
							if (dmsStatus != "Stopped") {
								stopDms(false);
								stopHttpServer();
								needRestartDms = true;
							} else {
								stopHttpServer();
								restartHttp = true;
							}
						}
					}
				}

			}
		};
		Log2.info(tag, "[initWifiStateObserver] initial register");
		this.host.getApplicationContext().registerReceiver(NetworkReceiver, filter);
	}

	/** Restarts the servers that were stopped when the network went away */
	private void handleNetworkChange() {
		Log2.info(tag, "[handleNetworkChange] mRestartDMS = " + needRestartDms + " m_DMSStatus = " + dmsStatus
				+ ", mRestartHTTP = " + restartHttp + ", m_HTTPStatus = " + httpStatus);

		// needRestartDms takes priority over restartHttp. Both flags are cleared afterwards,
		// whichever branch ran, so each reconnect acts at most once.
		if (needRestartDms) {
			if (dmsStatus != "Stopped") {
				restartDms(null);
			} else {
				startDms(null, null);
			}
		} else if (restartHttp) {
			if (httpStatus != "Stopped") {
				stopHttpServer();
				// If the DMS is still marked started, its SSDP device is stopped first. The HTTP
				// start then runs in DMS mode, so a new device is announced on the new address.
				if (dmsStatus.equals("Started")) {
					stopDms(true);
					startHttpServer(callbackName, true);
				} else
					startHttpServer(callbackName, false);
			} else {
				startHttpServer(null, false);
			}
		}
		needRestartDms = false;
		restartHttp = false;
	}

	/**
	 * This timer task retries startHttpServer after the HTTP server failed to bind (port -1). It
	 * reuses the same callback and DMS mode.
	 */
	final class DelayedStartTask extends TimerTask {
		String callbackName = "";
		boolean isDms = false;

		public DelayedStartTask(String callbackName, boolean isDms) {
			this.callbackName = callbackName;
			this.isDms = isDms;
		}

		@Override
		public final void run() {
			startHttpServer(callbackName, isDms);
		}
	}

	/** Class TAG */
	private static final String tag = "UPnPMediaServer";
	/** Server name */
	String serverName = null;
	/** Monitor broadcast from wireless state change */
	BroadcastReceiver NetworkReceiver = null;
	String dmsStatus = "Stopped";
	/**
	 * The status is mirrored into the HTTP server whenever it exists, so the two values stay
	 * equal. Always change dmsStatus through this method.
	 */
	private void setDmsStatus(String status) {
		dmsStatus = status;
		if(httpServer != null)
			httpServer.state = dmsStatus;
	}
	String httpStatus = "Stopped";
	private boolean handlingNetworkChange = false;
	private boolean restartHttp = false;
	private boolean needRestartDms = false;

	/**
	 * This runs on the thread pool. It creates the shared DmsManager, the access list, the SSDP
	 * device and the HTTP server on first use, then binds and reports the result to JavaScript.
	 * Every failure path sets restartHttp and handlingNetworkChange, so the next Wi-Fi or Ethernet
	 * connect retries the start.
	 */
	final class StartHttpTask implements Runnable {
		private String serverName = "";
		private String callbackName;
		private boolean isDms = false;
		private boolean restart = false;

		public StartHttpTask(String serverName, String callbackName, boolean isDMS, boolean isRestart) {
			this.callbackName = callbackName;
			this.serverName = serverName;
			this.isDms = isDMS;
			this.restart = isRestart;
		}

		@Override
		public final void run() {
			JSONObject jsonResponse = new JSONObject();

			// No usable network interface: report the failure and wait for a network change
			if (HostInterface.countAddresses() == 0) {
				try {
					jsonResponse.put("Status", "Fail");
					jsonResponse.put("Reason", "No available network interface");
				} catch (JSONException e) {
				}

				synchronized (lock) {
					if (isDms) {
						String[] result = { "DMS Start", jsonResponse.toString() };
						bridge.AddJSFunction(callbackName, result);
						setDmsStatus("Stopped");
					} else {
						String[] result = { "HTTP Server Start", jsonResponse.toString() };
						bridge.AddJSFunction(callbackName, result);
					}

					httpStatus = "Stopped";
					if (restart) {
						// A DMS restart request is kept, so that a later reconnect brings back the
						// DMS and not only HTTP.
						needRestartDms = true;
					}

					restartHttp = true;
					handlingNetworkChange = true;
				}
				return;
			}

			synchronized (lock) {
				httpStatus = "Starting";
				// Everything is built only when no shared server exists, except a missing DMS
				// device. stopHttpServer sets it back to null, so the next start builds fresh objects.
				if (sharedServer == null) {
					accessList = new AccessControl(bridge);

					sharedServer = new DmsManager(serverName, bridge, accessList);

					if (isDms) {
						setDmsStatus("Starting");
						String uuid = DmsManager.getUdn();

						Log2.info("startHTTPTask", "[run] uuid == " + uuid);
						// Initialize UPnP Device
						upnpDevice = new SsdpDevice("DMS", uuid);
					}

					// Initialize HTTP server
					httpServer = new UpnpHttpServer(sharedServer);
				} else if (isDms && upnpDevice == null) {
					setDmsStatus("Starting");
					upnpDevice = new SsdpDevice("DMS", DmsManager.getUdn());
				}
				if (httpServer != null && httpServer.isOpened() == false) {
					// The return value is the bound port. 0 means no interface and -1 means bind
					// failure. Any other value is the port to advertise.
					int port = httpServer.startHttpServer();
					// 0: no available network interface
					if (port == 0) {
						try {
							jsonResponse.put("Status", "Fail");
							jsonResponse.put("Reason", "No available network interface");
						} catch (JSONException e) {
						}

						if (isDms) {
							String[] result = { "DMS Start", jsonResponse.toString() };
							bridge.AddJSFunction(callbackName, result);
							setDmsStatus("Stopped");
						} else {
							String[] result = { "HTTP Server Start", jsonResponse.toString() };
							bridge.AddJSFunction(callbackName, result);
						}

						httpStatus = "Stopped";

						restartHttp = true;
						handlingNetworkChange = true;
						return;
					} else if (port == -1) {
						// -1: start failed, retry in 5 seconds
						DelayedStartTask delayedStartTask = new DelayedStartTask(callbackName, isDms);
						// Each retry creates a new timer. stopHttpServer cancels it, so a pending
						// retry cannot restart a stopped server.
						retryTimer = new Timer("UPnPMediaServer Timer");
						retryTimer.schedule(delayedStartTask, 5 * 1000);

						if (isDms) {
							setDmsStatus("Stopped");
						}

						httpStatus = "Stopped";

						restartHttp = true;
						handlingNetworkChange = true;
						Log2.info("startHTTPTask", "[run] End; StartHTTPServerFail!!");
						return;
					} else {
						// The root URL must be set before SSDP starts advertising, so that
						// descriptions served on the new port carry the right host.
						if (sharedServer != null)
							DmsManager.setRootUrl(httpServer.getHostAddress(), httpServer.getBindPort());

						if (upnpDevice != null) {
							upnpDevice.start2();
							upnpDevice.httpPort = httpServer.getBindPort();
						}
						if (isDms) {
							setDmsStatus("Started");
						}
						httpStatus = "Started";

						try {
							jsonResponse.put("Status", "Success");
							jsonResponse.put("Name", serverName);
							jsonResponse.put("Location", "http://" + httpServer.getHostAddress() + ":" + httpServer.getBindPort());
						} catch (JSONException e) {
						}
					}

				} else {
					try {
						jsonResponse.put("Status", "Fail");
						jsonResponse.put("Reason", "Cannot start HTTP Server");
					} catch (JSONException e) {
					}
					restartHttp = true;
					handlingNetworkChange = true;
				}
				if (isDms) {
					String[] result = { "DMS Start", jsonResponse.toString() };
					bridge.AddJSFunction(callbackName, result);
				} else {
					String[] result = { "HTTP Server Start", jsonResponse.toString() };
					bridge.AddJSFunction(callbackName, result);
				}
			}
		}
	}

	/** Start HTTP Server */
	public final void startHttpServer(String callback, Boolean isDms) {
		// An empty or null callback falls back to the last remembered callback name.
		if (callback == null || callback.length() == 0) {
			callback = callbackName;
		}
		JSONObject jsonResponse = new JSONObject();
		// If the server is already started, this returns its current location without starting a
		// second task.
		if (this.httpStatus.equals("Started")) {

			try {
				jsonResponse.put("Status", "Success");
				jsonResponse.put("Location", "http://" + httpServer.getHostAddress() + ":" + httpServer.getBindPort());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String[] result = { "HTTP Server Start", jsonResponse.toString() };
			bridge.AddJSFunction(callback, result);

			return;
		}

		// Tell the network layer whether the device is acting as a Wi-Fi hotspot
		if (isWifiApEnabled()) {
			HostInterface.wifiApEnabled = true;
		} else {
			HostInterface.wifiApEnabled = false;
		}

		if (threadPool == null || threadPool.isShutdown() == true) {
			// The pool has 5 threads and a shared queue of at most 3 tasks. A submission beyond
			// that is rejected and reported as a plain "Fail" to the callback.
			threadPool = new ThreadPoolExecutor(5, 5, 2, TimeUnit.SECONDS, taskQueue);
		}
		try {
			// The pending DMS restart flag travels with the task, so a "no interface" result can
			// keep it for the next reconnect.
			threadPool.execute(this.new StartHttpTask(serverName, callback, isDms, needRestartDms));

			if (callback != null && callback.length() != 0) {
				// The callback is remembered only after the task was accepted. A rejected start
				// leaves the previous callback in place.
				callbackName = callback;
			}
		} catch (RejectedExecutionException eJS) {
			Log2.info(tag, "[startHTTPServer] startHTTPServer Exception");
			if (isDms) {
				String[] result = { "DMS Start", "Fail" };
				bridge.AddJSFunction(callback, result);
			} else {
				String[] result = { "HTTP Server Start", "Fail" };
				bridge.AddJSFunction(callback, result);
			}

		}
	}

	/** Stop HTTP Server */
	public final void stopHttpServer() {
		if (httpStatus.equals("Stopped")) {
			String[] result = { "HTTP Server Stop", "Stopped" };
			bridge.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", result);
			return;
		}
		if (threadPool != null) {
			// shutdownNow interrupts a running start task. The loop then blocks until every task
			// has ended, before the servers are torn down under the lock.
			threadPool.shutdownNow();
			try {
				while (true) {
					if (threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS) == true) {
						break;
					} else
						Log2.info(tag, "[stopHTTPServer] m_threadPool still has threads!");
				}
			} catch (InterruptedException eJS) {
				eJS.printStackTrace();
			}
			// This is cleared so that the next startHttpServer builds a new pool.
			threadPool = null;
		}

		synchronized (lock) {
			if (httpServer != null) {
				try {
					httpServer.stopHttpServer();
				} catch (IOException e) {
					Log2.info(tag, "[stopHTTPServer] stopHTTPServer exception! " + e.getMessage());
					e.printStackTrace();
				}
			}

			// Stopping the manager also drops the shared instance and the access list. The static
			// share and access setters then do nothing until the next start.
			if (sharedServer != null) {
				DmsManager.stop();
				sharedServer = null;
			}

			if (accessList != null) {
				accessList = null;
			}
			httpStatus = "Stopped";
		}

		JSONObject jsonResponse = new JSONObject();
		try {
			jsonResponse.put("Status", "Success");
		} catch (JSONException e) {
		}

		// The retry timer is cancelled after teardown, so a delayed start scheduled after a bind
		// failure cannot bring the server back.
		if (retryTimer != null) {
			retryTimer.cancel();
			retryTimer.purge();
			retryTimer = null;
		}
		String[] result = { "HTTP Server Stop", jsonResponse.toString() };
		bridge.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", result);
	}

	/**
	 * Restart DMS Server
	 * 
	 * @param serverName
	 *            DMS Server Name
	 */
	public final void restartDms(String serverName) {
		// doStopDms(true) also stops SSDP, and the DMS then restarts with the last remembered
		// callback.
		doStopDms(true);
		startDms(serverName, callbackName);
	}

	/**
	 * Check the status of Wifi Access Point
	 * 
	 * @return Wifi AP status
	 */
	private boolean isWifiApEnabled() {
		// isWifiApEnabled is looked up by reflection. Any lookup or invocation failure is treated
		// as "not a hotspot" and returns false.
		WifiManager wifiManager = (WifiManager) bridge.getActivity().getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
			if (method != null) {
				return (Boolean) method.invoke(wifiManager);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Start DMS Server
	 * 
	 * @param scriptName
	 *            DMS Server Name
	 * @param callback
	 *            Name of JavaScript callback function.
	 */
	public final void startDms(String scriptName, String callback) {
		JSONObject jsonResponse = new JSONObject();
		if (dmsStatus.equals("Started")) {
			try {
				jsonResponse.put("Status", "Success");
				jsonResponse.put("Name", serverName);
				jsonResponse.put("Location", "http://" + httpServer.getHostAddress() + ":" + httpServer.getBindPort());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String[] result = { "DMS Start", jsonResponse.toString() };
			bridge.AddJSFunction(callback, result);
			return;
		}
		// An empty or null name reuses the last server name. A non-empty one replaces it for later
		// restarts.
		if (scriptName == null || scriptName.length() == 0)
			scriptName = serverName;
		else
			serverName = scriptName;

		// If HTTP is stopped, the HTTP start task in DMS mode creates and announces the device
		// itself, so this path returns early.
		if (httpStatus.equals("Stopped")) {
			startHttpServer(callback, true);
			return;
		}
		setDmsStatus("Starting");
		if (callback != null && callback.length() != 0) {
			callbackName = callback;
		}

		// This path assumes the HTTP server is already running. The device is announced on the
		// port that is already bound.
		DmsManager.setFriendlyName(scriptName);
		String uuid = DmsManager.getUdn();

		// Initialize UPnP Device
		upnpDevice = new SsdpDevice("DMS", uuid);

		try {
			if (upnpDevice != null) {
				upnpDevice.start2();
				upnpDevice.httpPort = httpServer.getBindPort();
			}

			setDmsStatus("Started");
			jsonResponse.put("Status", "Success");
			jsonResponse.put("Name", serverName);
			jsonResponse.put("Location", "http://" + httpServer.getHostAddress() + ":" + httpServer.getBindPort());
		} catch (JSONException e) {
		}
		String[] result = { "DMS Start", jsonResponse.toString() };
		bridge.AddJSFunction(callback, result);
	}

	/** Stop DMS Server */
	final void stopDms(final Boolean isStopSsdp) {
		try {
			new Thread(new Runnable() {
				@Override
				public final void run() {
					doStopDms(isStopSsdp);
				}
			}).start();
		} catch (RejectedExecutionException eJS) {
			Log2.info(tag, "[stopDMS] exception");
			eJS.printStackTrace();
			doStopDms(isStopSsdp);
		}
	}

	/**
	 * This stops the SSDP device under the lock. Passing false keeps SSDP running while the device
	 * object is dropped. It reports "Stopped" without doing anything if the DMS is already
	 * stopped.
	 */
	private void doStopDms(Boolean mIsStopSsdp) {
		synchronized (lock) {
			if (dmsStatus.equals("Stopped")) {
				String[] result = { "DMS Stop", "Stopped" };
				bridge.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", result);
				return;
			}
			if (upnpDevice != null) {
				upnpDevice.stop(mIsStopSsdp);
				upnpDevice = null;
			}
			setDmsStatus("Stopped");
		} // synchronized (lock)

		JSONObject jsonResponse = new JSONObject();
		try {
			jsonResponse.put("Status", "Success");
		} catch (JSONException e) {
		}
		String[] result = { "DMS Stop", jsonResponse.toString() };
		bridge.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", result);
	}

	/**
	 * Whether DMS is sharing video contents or not.
	 * 
	 * @param isEnable
	 *            Enable/Disable sharing video
	 */
	public static void setShareVideo(Boolean isEnable) {
		if (sharedServer != null) {
			// A null argument throws NullPointerException when unboxed. The setting is saved
			// before the running server picks it up.
			boolean share = isEnable;
			DmsManager.settings.putBoolean("ShareVideo", share);
			DmsManager.settings.save();
			sharedServer.shareVideo = share;
		}
	}

	/**
	 * Whether DMS is sharing audio contents or not.
	 * 
	 * @param isEnable
	 *            Enable/Disable sharing audio
	 */
	public static void setShareAudio(Boolean isEnable) {
		if (sharedServer != null) {
			// A null argument throws NullPointerException when unboxed. The setting is saved
			// before the running server picks it up.
			boolean share = isEnable;
			DmsManager.settings.putBoolean("ShareAudio", share);
			DmsManager.settings.save();
			sharedServer.shareAudio = share;
		}
	}

	/**
	 * Whether DMS is sharing photo contents or not.
	 * 
	 * @param isEnable
	 *            Enable/Disable sharing photo
	 */
	public static void setShareImage(Boolean isEnable) {
		if (sharedServer != null) {
			// A null argument throws NullPointerException when unboxed. The setting is saved
			// before the running server picks it up.
			boolean share = isEnable;
			DmsManager.settings.putBoolean("ShareImage", share);
			DmsManager.settings.save();
			sharedServer.shareImage = share;
		}
	}

	/**
	 * Get whether DMS is sharing video contents or not.
	 * 
	 * @param arg
	 *            Not in use currently.
	 * @return Return `true' to indicate sharing video contents.
	 */
	public static Boolean getShareVideo(Boolean arg) {
		if (sharedServer != null) {
			// The argument is only unboxed
			arg.booleanValue();
			return sharedServer.shareVideo;
		}
		return Boolean.FALSE;
	}

	/**
	 * Get whether DMS is sharing audio contents or not.
	 * 
	 * @param arg
	 *            Not in use currently.
	 * @return Return `true' to indicate sharing audio contents.
	 */
	public static Boolean getShareAudio(Boolean arg) {
		if (sharedServer != null) {
			// The argument is only unboxed
			arg.booleanValue();
			return sharedServer.shareAudio;
		}
		return Boolean.FALSE;
	}

	/**
	 * Get whether DMS is sharing image contents or not.
	 * 
	 * @param arg
	 *            Not in use currently.
	 * @return Return `true' to indicate sharing image contents.
	 */
	public static Boolean getShareImage(Boolean arg) {
		if (sharedServer != null) {
			// The argument is only unboxed
			arg.booleanValue();
			return sharedServer.shareImage;
		}
		return Boolean.FALSE;
	}

	/**
	 * Enable/Disable DMS Server.
	 * 
	 * @param isEnable
	 */
	public static void setServerEnabled(Boolean isEnable) {
		if (sharedServer != null) {
			DmsManager.setAccessRequested(isEnable.booleanValue());
		}
	}

	/**
	 * Enable/Disable allowing all clients by default.
	 * 
	 * @param isAutoAllow
	 *            : Enable/Disable allowing all devices to use the server by
	 *            default.
	 */
	public static void setAccessControlEnabled(Boolean isAutoAllow) {
		if (accessList == null) {
			return;
		}
		AccessControl.setAutoAllow(isAutoAllow.booleanValue());
	}

	/**
	 * Whether DMS Server is allowing clients by default.
	 * 
	 * @return true: Allow all clients by default<br>
	 *         false: Must add clients to allow-list first.
	 */
	public static Boolean isAccessControlEnabled() {
		// This returns false whenever the server is stopped, whatever the saved setting is.
		return (accessList == null) ? false : AccessControl.getAutoAllow();
	}

	/**
	 * Add device MAC address to allow-list.
	 * 
	 * @param mac
	 *            : Client's MAC address
	 */
	public static void addAccessMac(String mac) {
		if (accessList == null) {
			return;
		}
		accessList.allowAddress(mac);
	}

	/**
	 * Remove device MAC address from allow-list.
	 * 
	 * @param mac
	 *            : Client's MAC address
	 */
	public static void removeAccessMac(String mac) {
		if (accessList == null) {
			return;
		}
		// The list is saved only when an entry was actually removed.
		if (accessList.accessList.containsDevice(mac)) {
			accessList.accessList.removeDevice(mac);
			AccessControl.saveAccessList(accessList.accessList);
		}
	}

	/** Get DMS Server's allow-list */
	final class AccessListTask implements Runnable {
		String callbackName;

		public AccessListTask(String callback) {
			callbackName = callback;
		}

		@Override
		public final void run() {
			// If the server is stopped, an empty string is reported, not a JSON object.
			if (accessList == null) {
				Log2.info(tag, "[getAccessControlList] m_AccessManager is NULL!");
				String[] result = { "getAccessControlList", "" };
				bridge.AddJSFunction(callbackName, result);
				return;
			}

			JSONObject jsonResponse = new JSONObject();
			try {
				String[] mac = null;
				// For an empty list the response is "{}" with no "AccessList" key.
				if (!accessList.accessList.isEmpty()) {
					AccessList devices = accessList.accessList;
					Vector<String> macs = new Vector<String>();
					for (int i = 0; i < devices.size(); i++) {
						macs.add(devices.get(i).name);
					}
					mac = macs.toArray(new String[devices.size()]);
				}
				if (mac != null) {
					for (int i = 0; i < mac.length; i++) {
						HashMap<String, Object> macMap = new HashMap<String, Object>(2);
						macMap.put("mac", mac[i]);
						macMap.put("isAllow", "true");
						// Append the entry to the "AccessList" array
						Object accessArray = jsonResponse.opt("AccessList");
						if (accessArray == null) {
							jsonResponse.put("AccessList", new JSONArray().put(new JSONObject(macMap)));
						} else {
							if (!(accessArray instanceof JSONArray)) {
								throw new JSONException("JSONObject[" + "AccessList" + "] is not a JSONArray.");
							}
							jsonResponse.put("AccessList", ((JSONArray) accessArray).put(new JSONObject(macMap)));
						}
					}
				}
			} catch (JSONException e) {
				Log2.info(tag, "[getAccessControlList] " + e.getMessage());
			}

			String[] result = { "getAccessControlList", jsonResponse.toString() };
			bridge.AddJSFunction(callbackName, result);
			return;
		}
	}

	/**
	 * Clear the allow-list and delete its saved file.
	 */
	public static void clearAccessControl() {
		if (accessList == null) {
			return;
		}

		// clear access control
		AccessControl.setAutoAllow(false);
		// The list is cleared in memory and its saved file is deleted, so the cleared state
		// persists across restarts.
		accessList.accessList.removeAllElements();

		// Delete access control file
		if (FileUtil.fileExists(AccessControl.host.getActivity(), "AccessControl")) {
			AccessControl.host.getActivity().deleteFile("AccessControl");
		}
	}

	/**
	 * Get the quoted play-to URI of the server.
	 * 
	 * @return Quoted URI, or an empty string when the server isn't running.
	 */
	public static String getEncodedServerInfo(String callbackName, String itemSize) {
		// If the server is stopped, this returns an empty string rather than a quoted empty
		// string.
		if (sharedServer != null) {
			return JSONObject.quote(DmsManager.getLocalPlayToUri(callbackName, itemSize));
		}
		return "";
	}

	/**
	 * Get the quoted album art URI.
	 * 
	 * @return Quoted URI, or an empty string when the server isn't running.
	 */
	public static String getEncodedClientInfo(String callbackName, String size) {
		if (sharedServer != null) {
			return JSONObject.quote(DmsManager.getLocalAlbumArtUri(callbackName, size));
		}
		return "";
	}

}
