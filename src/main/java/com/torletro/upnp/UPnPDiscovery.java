/*
 * Tracks UPnP devices on the local network and reports them to JavaScript through the bridge.
 * startDiscovery hands the work to a one-thread executor, which starts the SSDP client, starts the
 * local event HTTP server and schedules an alive monitor on a Timer. The SSDP listener callbacks
 * (alive, update, response, depart) become _onSSDPRsp* JS calls, gated by the started and
 * notifyEnabled flags; alive messages that arrive while notify is off are queued until
 * enableSSDPNotify runs. Each monitor pass marks the monitored devices as pending and lets search
 * responses clear them. It then probes the rest over HTTP and reports failures through depart.
 */
package com.torletro.upnp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import com.torletro.jsbridge.WebViewBridge;
import com.torletro.upnp.util.DebugLog;
import com.torletro.upnp.util.HostInterface;

final class UPnPDiscovery implements SsdpListener {
	boolean started = false;
	private boolean notifyEnabled = false;
	private SsdpClient ssdpClient = null;
	private WebViewBridge jsBridge = null;
	public UPnPHttpServer m_HttpServer = null;
	private Timer timer = null;
	/**
	 * Devices the JS side asked to monitor, keyed by USN and holding the URL probed over HTTP; an
	 * alive message for a USN in here is not forwarded again.
	 */
	HashMap<String, String> aliveDevices = new HashMap<String, String>();
	/**
	 * Snapshot of aliveDevices taken at the start of each check; entries are removed as search
	 * responses arrive, and whatever is left after the wait gets an HTTP probe.
	 */
	HashMap<String, String> pendingAliveChecks = new HashMap<String, String>();
	private AliveMonitorTask aliveMonitor = null; 
	boolean aliveCheckInProgress = false;
	/**
	 * Passed to every SSDP search and also parsed as an integer by AliveMonitorTask to size its
	 * wait, so it must hold digits; with "3" the wait is (3 + 2) * 1000 = 5000 ms.
	 */
	String searchTarget = "3";

	int poolCoreSize = 1;
	int poolMaxSize = 1;
	long keepAliveSeconds = 5;
	/**
	 * One worker thread plus this five-slot queue: a sixth pending task is rejected, and
	 * startDiscovery then runs the work on the caller's thread.
	 */
	ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>( 5 );
	private ThreadPoolExecutor executor = null;

	boolean aliveCheckRunning = false;
	private BroadcastReceiver networkReceiver = null;
	/**
	 * Set when a network loss is reported while started; it allows only one false report per
	 * outage, and a true report is sent only after one.
	 */
	boolean networkChangePending = false;
	private Set<String> pendingNotifications = null;

	public UPnPDiscovery (WebViewBridge bridge) {
		this.jsBridge = bridge;
		ssdpClient = new SsdpClient();
		this.started = false;
		this.notifyEnabled = false;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		this.networkReceiver = new BroadcastReceiver () {
			@Override
			public final void onReceive(final Context context, final Intent intent) {

				final String action = intent.getAction();
				if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
					final SupplicantState newState;
					newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
					// A supplicant DISCONNECTED state counts as a lost network only while
					// discovery is started, and only the first loss is reported until a reconnect
					// clears networkChangePending.
					if (newState.toString().equalsIgnoreCase(("DISCONNECTED"))) {
						// Handle wifi driver disconnected
						if (UPnPDiscovery.this.started) {
							if (!UPnPDiscovery.this.networkChangePending) {
								UPnPDiscovery.this.networkChangePending = true;
								handleNetworkChange(false);
							}
						}
					}
				} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					final NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					// A connected Wi-Fi or Ethernet network reports true only if a loss was
					// reported first; a Wi-Fi disconnect here is treated like the supplicant case,
					// while an Ethernet disconnect is ignored.
					if (((netInfo.getType() == ConnectivityManager.TYPE_WIFI) || (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) && netInfo.isConnected()) {
						// Handle wifi network connected
						if (UPnPDiscovery.this.networkChangePending) {
							UPnPDiscovery.this.networkChangePending = false;
							handleNetworkChange(true);
						}
					} else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI && !netInfo.isConnected()) {
						// Handle wifi network disconnected
						if (UPnPDiscovery.this.started) {
							if (!UPnPDiscovery.this.networkChangePending) {
								UPnPDiscovery.this.networkChangePending = true;
								handleNetworkChange(false);
							}
						}
					}
				}
			}
		};
		// Broadcasts may be delivered from here on; the handler only touches jsBridge and the
		// flags, so it does not need the executor or pendingNotifications created below.
		jsBridge.getActivity().getApplicationContext().registerReceiver(this.networkReceiver, intentFilter);

		this.executor = new ThreadPoolExecutor( this.poolCoreSize, this.poolMaxSize, this.keepAliveSeconds, TimeUnit.SECONDS, this.workQueue );
		this.pendingNotifications = new HashSet<String>();
	}

	/**
	 * Shuts the executor down when this object is collected; tasks already queued still run, and
	 * new ones are rejected.
	 */
	protected final void finalize () {
		if (this.executor != null) {
			this.executor.shutdown();
			this.executor = null;
		}
	}

	// Reports a network state change to the JS side
	public final void handleNetworkChange (boolean isStarted) {
		this.jsBridge.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onNetworkChange", new String[] { String.valueOf(isStarted) } );
	}

	// Enables notifications and flushes the ones queued while disabled
	public final void enableSSDPNotify () {
		DebugLog.debug("UPnPDiscovery", "[enableSSDPNotify] UI call enableSSDPNotify to set m_enableSSDPNotify = true");
		this.notifyEnabled = true;
		if (this.pendingNotifications.size() > 0 ) {
			Iterator<String> it = this.pendingNotifications.iterator();
			while(it.hasNext()) {
				jsBridge.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd", new String[] { it.next()});
			}
			this.pendingNotifications.clear();
		}
	}

	public final void disableSSDPNotify () {
		DebugLog.debug("UPnPDiscovery", "[disableSSDPNotify] UI call disableSSDPNotify to set m_enableSSDPNotify = false");
		this.notifyEnabled = false;
	}

	/**
	 * Only the exact string "Yes" turns the event callback on; any other value turns it off.
	 * m_HttpServer must already exist, which startDiscoverySync ensures.
	 */
	public final void enableHttpServerCallback(String value) {
		if (value.equals("Yes")) {
			m_HttpServer.enableCallback(true);
		} else {
			m_HttpServer.enableCallback(false);
		}
	}

	/**
	 * Looks up isWifiApEnabled on the WifiManager by reflection and returns its result; any
	 * reflection failure is printed and yields false.
	 */
	public final boolean isWifiApEnabled () {
		final WifiManager wifi = (WifiManager)this.jsBridge.getActivity().getSystemService(Context.WIFI_SERVICE);
		boolean isEnabled = false;
		Method method = null;

		try {                                                                                             
			method = wifi.getClass().getMethod("isWifiApEnabled");
			if(method != null) {
				isEnabled = ((Boolean)method.invoke(wifi)).booleanValue();
			}
			return isEnabled;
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
	 * Queues startDiscoverySync on the one-thread executor so the caller is not blocked; when the
	 * queue is full, the same work runs synchronously instead.
	 */
	public final void startDiscovery (final String target) {
		try {
			this.executor.execute( new Runnable() {
				public final void run () {
					startDiscoverySync(target);
				}
			});
		} catch ( RejectedExecutionException e ) {
			// the work queue is full, so run by sync call
			DebugLog.debug( "UPnPDiscovery", "[startDiscovery] Run by sync call due to rejected" );
			startDiscoverySync( target );
		}
	}

	public final void startDiscoverySync (final String target) {
		if (this.timer == null ) {
			this.timer = new Timer("UPnPDiscovery Timer");
		}
		searchTarget = target;
		// Mirrors the hotspot state into HostInterface.wifiApEnabled on every start, before the
		// HTTP server asks HostInterface for a local address.
		if ( isWifiApEnabled() ) {
			if ( HostInterface.wifiApEnabled == false ) {
				HostInterface.wifiApEnabled = true;
			}
		} else {
			HostInterface.wifiApEnabled = false;
		}
		try {
			if (this.m_HttpServer == null) {
				this.m_HttpServer = new UPnPHttpServer(jsBridge);
			}

			// A null socket means the server is not listening. If the start fails (for example,
			// there is no interface address), the server, which is itself a TimerTask, is retried
			// once after 5 s on the timer.
			if (m_HttpServer.serverSocket == null) {
				if (!m_HttpServer.startHttpServer()) {
					this.timer.schedule(m_HttpServer, 5 * 1000);
				}
			}

			this.started = true;
			this.notifyEnabled = true;
			// The first start sends one search and schedules the monitor. If a monitor survived
			// because stopDiscovery was not called in between, it is run once right away, on the
			// executor or, when the queue is full, on a new thread.
			if ( this.aliveMonitor == null) {
				sendSSDPDiscovery( target );
				startAliveMonitor();
			} else {
				try {
					this.executor.execute(this.aliveMonitor);
				} catch ( RejectedExecutionException e ) {
					Thread monitorThread = new Thread(this.aliveMonitor);
					monitorThread.setName("Alive Monitor Thread");
					monitorThread.start();
				}
			}
		} catch (Exception e) {
			// Any failure is only logged, including a non-numeric target breaking AliveMonitorTask
			// construction; started and notifyEnabled may already be true by then.
			DebugLog.debug("UPnPDiscovery", "[startDiscoverySync] Exception = " + e.getMessage());
		}
	}

	protected final void sendSSDPDiscovery (String target) {
		if (this.ssdpClient != null) {
			try {
				this.ssdpClient.start( target, this );
			} catch (RuntimeException e) {
				DebugLog.debug( "UPnPDiscovery", "[sendSSDPDiscovery] Exception = " + e.getMessage() );
			}
		}
	}

	/**
	 * Order matters: the flags drop first so SSDP callbacks stop forwarding, the socket handlers
	 * are removed before the socket closes, and cancelling the timer also ends the scheduled
	 * monitor and any pending server retry. aliveDevices is cleared, so devices must be registered
	 * again after a restart.
	 */
	public final void stopDiscovery () throws IOException {
		this.started = false;
		this.notifyEnabled = false;
		if (this.ssdpClient != null) {
			SsdpClient client = this.ssdpClient;
			if (client.ssdpSocket != null) {
				client.ssdpSocket.unregisterHandler("NOTIFY * HTTP/1.1");
				client.ssdpSocket.unregisterHandler("HTTP/1.1 200 OK");
				client.ssdpSocket.close();
				client.ssdpSocket = null;
			}
		}
		if (this.timer != null) {
			this.timer.cancel();
			this.timer.purge();
			this.timer = null;
		}
		if (this.m_HttpServer != null) {
			this.m_HttpServer.stopHttpServer();
			this.m_HttpServer = null;
		}
		stopAliveMonitor();
	}

	@Override
	public final void alive (String json) {
		if (this.started) {
			// A monitored device's alive message is dropped. The USN sits between "usn":" and the
			// next ",: for {"usn":"u1","loc":"x"}, usnIndex is 1, the id starts at 1 + 7 = 8 and
			// ends at 10, giving u1.
			if (aliveDevices.isEmpty() != true) {
				final int usnIndex = json.indexOf("\"usn\":\"");
				final int usnIdStart = usnIndex + 7;
				final int usnIdEnd = json.indexOf("\",", usnIdStart);
				String abc;
				if (usnIndex >= 0 && usnIdEnd >= 0) {
					abc = json.substring(usnIdStart, usnIdEnd);
					if (aliveDevices.containsKey(abc) == true) {
						return;
					}
				}
			}
			// With notify off, the JSON is kept in a set, so identical messages collapse into one
			// until enableSSDPNotify flushes them.
			if (this.notifyEnabled == true) {
				this.jsBridge.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd", new String[] { json });
			} else {
				this.pendingNotifications.add(json);
			}
		}
	}

	@Override
	public final void depart (String json) {
		DebugLog.debug("UPnPDiscovery", "[depart] m_status = " + this.started + ", m_enableSSDPNotify = " + this.notifyEnabled);
		// Also reached from the HTTP probe threads with a {"usn":"..."} JSON; the message is
		// dropped unless both flags are set.
		if (this.started && this.notifyEnabled) {
			this.jsBridge.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspRemove", new String[] { json });
		}
	}

	@Override
	public final void update (String json) {
		DebugLog.debug("UPnPDiscovery", "[update] m_status = " + this.started + ", m_enableSSDPNotify = " + this.notifyEnabled);
		if (this.started && this.notifyEnabled) {
			this.jsBridge.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd", new String[] { json });
		}
	}

	@Override
	public final void response (String json) {
		if (this.started && this.notifyEnabled) {
			// During an alive check, a response from a device still in pendingAliveChecks only
			// proves it is alive: it is removed and not forwarded. Any other response is forwarded
			// as an add.
			if (aliveCheckInProgress == true) {
				final int usnIndex = json.indexOf("\"usn\":\"");
				final int usnIdStart = usnIndex + 7;
				final int usnIdEnd = json.indexOf("\",", usnIdStart);
				if (usnIndex < 0 || usnIdEnd <= 7) {
					return;
				}
				final String usnID = json.substring(usnIdStart, usnIdEnd);
				if (pendingAliveChecks.containsKey(usnID) == true) {
					pendingAliveChecks.remove(usnID);
					return;
				}
			}
			this.jsBridge.AddJSFunction("hufUPnPDMC.pal.UPnPDiscovery._onSSDPRspAdd", new String[] { json });
		}
	}

	// Alive Check Monitor
	public final void addDeviceToAliveMonitor(String usn, String URL) {
		// An empty USN is ignored; a repeated USN replaces the stored URL.
		if (usn.length() == 0) {
			return;
		}
		DebugLog.debug("UPnPDiscovery", "[addDeviceToAliveMonitor] usn:" + usn + " URL: " + URL);
		this.aliveDevices.put(usn, URL);
	}

	public final void removeDeviceFromAliveMonitor(String usn) {
		if (usn.length() == 0) {
			return;
		}
		DebugLog.debug("UPnPDiscovery", "[removeDeviceFromAliveMonitor] usn:" + usn);
		this.aliveDevices.remove(usn);
	}

	public final void startAliveMonitor() {
		if (this.aliveMonitor == null) {
			this.aliveMonitor = new AliveMonitorTask();
		}
		// First run is 30 s after scheduling, then every 30 s. A TimerTask can be scheduled only
		// once, so this needs a fresh task, which stopAliveMonitor arranges by nulling the field.
		this.timer.schedule(this.aliveMonitor, 30 * 1000, 30 * 1000);
	}

	public final void stopAliveMonitor() {
		if (this.aliveMonitor != null) {
			// Cancelling ends the schedule; a run already in progress, possibly sleeping, is not
			// interrupted.
			this.aliveMonitor.cancel();
			this.aliveMonitor = null;
		}
		if ( ! this.aliveDevices.isEmpty()) {
			this.aliveDevices.clear();
		}
	}

	final class AliveMonitorTask extends TimerTask {

		/**
		 * Computed once when the task is built, from searchTarget at that moment; a later target
		 * change does not alter it.
		 */
		private int intervalMs = (Integer.parseInt(searchTarget) + 2) * 1000;

		public final void run () {
			// While another run of this task is mid-check, or when nothing is monitored, a run
			// only repeats the search.
			if (aliveCheckRunning) {
				UPnPDiscovery.this.sendSSDPDiscovery(UPnPDiscovery.this.searchTarget);
				return;
			} else {
				Thread.yield();
				if (aliveDevices.isEmpty() == true) {
					UPnPDiscovery.this.sendSSDPDiscovery(UPnPDiscovery.this.searchTarget);
					return;
				}
			}
			aliveCheckRunning = true;
			// The clone lets response() remove entries without touching aliveDevices; setting the
			// flag before the search makes response() consume the answers.
			pendingAliveChecks = (HashMap<String, String>) UPnPDiscovery.this.aliveDevices.clone();
			aliveCheckInProgress = true;
			UPnPDiscovery.this.sendSSDPDiscovery(UPnPDiscovery.this.searchTarget);

			try {
				// The window for search responses; the sleep blocks whichever thread runs the
				// task, which on the Timer delays its other tasks.
				Thread.sleep(intervalMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			aliveCheckInProgress = false;
			// Devices that did not answer the search are checked over HTTP
			StringBuilder sb = new StringBuilder();
			for (Iterator<Map.Entry<String, String>> it = pendingAliveChecks.entrySet().iterator(); it.hasNext(); ) {
				sb.setLength(0);

				Map.Entry<String, String> entry = it.next();
				// Wraps the USN as, for example, {"usn":"u1"}, the JSON passed to depart on
				// failure.
				sb.append("{\"usn\":\"").append(entry.getKey()).append("\"}");

				// Each probe runs on its own thread, so this loop does not wait for results, and
				// aliveCheckRunning is cleared before they finish.
				checkAliveByHttpRequest(entry.getValue(), sb.toString());
				Thread.yield();
			}
			aliveCheckRunning = false;
		}
	}

	public final void checkAliveByHttpRequest(String url, String usn) {
		// Each probe builds its own client with 5 s connect and 5 s read timeouts.
		BasicHttpParams httpParameters = new BasicHttpParams();
		final DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		final HttpGet myDeviceXMLRequest = new HttpGet(url);

		final class AliveCheckTask implements Runnable {
			HttpClient client;
			HttpUriRequest request;
			String usn;

			public AliveCheckTask( String url, HttpClient client, HttpUriRequest httpRequest, String usn ) {
				this.client = client;
				this.request = httpRequest;
				this.usn = usn;
			}

			public final void run () {
				try {
					HttpResponse response = client.execute( request );
					int responseStatus = response.getStatusLine().getStatusCode();
					// Any status other than 200, or any of the exceptions below, reports the
					// device as departed.
					if ( responseStatus != 200 ) {
						UPnPDiscovery.this.depart( usn );
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					UPnPDiscovery.this.depart( usn );
				} catch (HttpHostConnectException e) {
					e.printStackTrace();
					UPnPDiscovery.this.depart( usn );
				} catch (ConnectException e) {
					e.printStackTrace();
					UPnPDiscovery.this.depart( usn );
				} catch (IllegalStateException e) {
					e.printStackTrace();
					UPnPDiscovery.this.depart( usn );
				} catch (IOException e) {
					e.printStackTrace();
					UPnPDiscovery.this.depart( usn );
				} finally {
					// Aborting the request and shutting the connection manager down releases the
					// connection whatever the outcome; the client is used once.
					if ( this.request != null ) {
						this.request.abort();
						this.request = null;
					}
					this.client.getConnectionManager().shutdown();
					this.client = null;
					this.usn = null;
				}
			}
		};
		Thread th = new Thread(new AliveCheckTask(url, httpclient, myDeviceXMLRequest, usn));
		th.setName("checkAliveByHttpRequest Thread");
		th.setPriority( Thread.MIN_PRIORITY );
		th.start();
	}
}
