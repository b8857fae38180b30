/*
 * Runs a UPnP media renderer that is driven from a JavaScript bridge. startDMR queues a
 * StartDmrTask on a small shared thread pool; the task builds the engine, SSDP advertiser and HTTP
 * handler, starts the server and reports the outcome to a JavaScript callback as a JSON string.
 * stopDMR tears the same pieces down under the same static lock and always reports a "DMR Stop"
 * result. A broadcast receiver registered in the constructor stops the renderer when Wi-Fi drops
 * and starts or restarts it when Wi-Fi returns. The getters and setters forward to static
 * DmrEngine state and do nothing, or return null, until an engine exists; uninit ends the
 * controller's life by unregistering the receiver and shutting down the pool and timer.
 */
package com.torletro.dmr.avtransport;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.json.JSONException;
import com.torletro.dms.spark.ssdp.SsdpDevice;
import com.torletro.upnp.util.DebugLog;
import com.torletro.upnp.util.HostInterface;
import java.util.concurrent.locks.ReentrantLock;
import com.torletro.jsbridge.WebViewBridge;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DmrController {
    private String callbackName;
    private Activity activity;
    /**
     * Holds at most three waiting tasks: with all five pool threads busy and three tasks queued,
     * execute throws RejectedExecutionException, which both startDMR and stopDMR(boolean) catch.
     */
    private static ArrayBlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<Runnable>(3);
    /**
     * Static and shared by every controller; startDMR creates it lazily or again after a shutdown,
     * and uninit sets it back to null.
     */
    private static ThreadPoolExecutor threadPool = null;
    private static DmrEngine engine;
    /**
     * Taken by StartDmrTask.run and stopDMR, so a start and a stop do not interleave their work on
     * the engine, server and advertiser.
     */
    private static ReentrantLock operationLock = new ReentrantLock();
    private Timer timer;
    private UpnpHttpServerHandler httpServer;
    private SsdpDevice ssdpAdvertiser;
    private BroadcastReceiver networkReceiver;
    private WebViewBridge bridge;
    private String dmrName;
    /**
     * Set when a Wi-Fi loss stopped the renderer; the receiver uses it to act once per loss and to
     * start again only after such a stop.
     */
    private boolean stoppedByNetwork;
    /**
     * Holds "Stopped", "Starting" or "Started"; start tasks, stops and the network receiver all
     * update or read it.
     */
    private String state;

    /**
     * isWifiApEnabled is a hidden WifiManager method, so it is looked up by reflection; any
     * reflection failure is printed and treated as hotspot off.
     */
    private boolean isHotspotEnabled() {
        WifiManager wifiManager = (WifiManager) this.bridge.getActivity().getSystemService("wifi");
        try {
            Method declaredMethod = wifiManager.getClass().getMethod("isWifiApEnabled", null);
            if (declaredMethod != null) {
                return (Boolean) declaredMethod.invoke(wifiManager, null);
            }
            return false;
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e2) {
            e2.printStackTrace();
        } catch (IllegalArgumentException e3) {
            e3.printStackTrace();
        } catch (IllegalAccessException e4) {
            e4.printStackTrace();
        } catch (InvocationTargetException e5) {
            e5.printStackTrace();
        }
        return false;
    }

    /**
     * Each getter ignores its String argument and returns null instead of a value while no engine
     * exists, so a caller can tell "not running" from a real value.
     */
    public final Boolean getMute(String str) {
        if (engine != null) {
            return DmrEngine.isMute();
        }
        return null;
    }

    public final Integer getPlaySpeed(String str) {
        if (engine != null) {
            return DmrEngine.getPlaySpeed();
        }
        return null;
    }

    public final Integer getDuration(String str) {
        if (engine != null) {
            return DmrEngine.getDuration();
        }
        return null;
    }

    public final Integer getPosition(String str) {
        if (engine != null) {
            return DmrEngine.getPosition();
        }
        return null;
    }

    public final String getPlayState(String str) {
        if (engine != null) {
            return DmrEngine.getPlayState();
        }
        return null;
    }

    public final String getPlayStatus(String str) {
        if (engine != null) {
            return DmrEngine.getPlayStatus();
        }
        return null;
    }

    public final String getPlayStatusDetail(String str) {
        if (engine != null) {
            return DmrEngine.getPlayStatusDetail();
        }
        return null;
    }

    public final String getPlayMode(String str) {
        if (engine != null) {
            return DmrEngine.getPlayMode();
        }
        return null;
    }

    public final Integer getVolume(String str) {
        if (engine != null) {
            return DmrEngine.getVolume();
        }
        return null;
    }

    /**
     * Setters unbox their argument, so a null Boolean or Integer throws NullPointerException while
     * an engine exists; with no engine the call is ignored.
     */
    public final void setMute(Boolean bool) {
        if (engine != null) {
            DmrEngine.setMute(bool.booleanValue());
        }
    }

    public final void setPlaySpeed(Integer num) {
        if (engine != null) {
            DmrEngine.setPlaySpeed(num.intValue());
        }
    }

    public final void setDuration(Integer num) {
        if (engine != null) {
            DmrEngine.setDuration(num.intValue());
        }
    }

    public final void setPosition(Integer num) {
        if (engine != null) {
            DmrEngine.setPosition(num.intValue());
        }
    }

    public final void setPlayState(String playState) {
        if (engine != null) {
            DmrEngine.setPlayState(playState);
        }
    }

    public final void setPlayStatus(String playStatus) {
        if (engine != null) {
            DmrEngine.setPlayStatus(playStatus);
        }
    }

    public final void setPlayStatusDetail(String playStatusDetail) {
        if (engine != null) {
            DmrEngine.setPlayStatusDetail(playStatusDetail);
        }
    }

    public final void setPlayMode(String playMode) {
        if (engine != null) {
            DmrEngine.setPlayMode(playMode);
        }
    }

    public final void setVolume(Integer num) {
        if (engine != null) {
            DmrEngine.setVolume(num.intValue());
        }
    }

    /**
     * The name is stored only while an engine exists, so a rename made while stopped does not
     * reach dmrName, which network-triggered starts reuse.
     */
    public final void modifyDMRName(String name) {
        if (engine != null) {
            DmrEngine.setFriendlyName(name);
            this.dmrName = name;
        }
    }

    /**
     * The same decision goes to the engine's running flag and to the AVTransport service.
     */
    public final void allowRequest(Boolean bool) {
        if (engine != null) {
            engine.running = bool.booleanValue();
            DmrEngine.avTransport.invokeAllowReq(bool.booleanValue());
        }
    }

    /**
     * Registers the network receiver at once but does not start the renderer; uninit is what
     * unregisters the receiver.
     */
    public DmrController(WebViewBridge webViewBridge) {
        this.activity = null;
        this.callbackName = null;
        this.dmrName = null;
        this.networkReceiver = null;
        this.timer = null;
        this.state = "Stopped";
        this.httpServer = null;
        this.stoppedByNetwork = false;
        this.state = "Stopped";
        this.bridge = webViewBridge;
        this.activity = this.bridge.getActivity();
        // Default JavaScript callback; startDMR replaces it with the caller's callback once its
        // task has been queued.
        this.callbackName = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.networkReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("android.net.wifi.supplicant.STATE_CHANGE")) {
                    // A supplicant DISCONNECTED stops a starting or started renderer once; the
                    // stoppedByNetwork guard keeps repeated broadcasts from queueing more stops.
                    if (intent.getParcelableExtra("newState").toString().equalsIgnoreCase("DISCONNECTED") && DmrController.this.state != "Stopped" && !DmrController.this.stoppedByNetwork) {
                        DmrController.this.stoppedByNetwork = true;
                        DmrController.this.stopDMR(true);
                        return;
                    }
                } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                    // Type 1 is ConnectivityManager.TYPE_WIFI: connected Wi-Fi falls to the else
                    // branch, disconnected Wi-Fi stops the renderer like the supplicant case, and
                    // other network types are ignored.
                    if (networkInfo.getType() != 1 || !networkInfo.isConnected()) {
                        if (networkInfo.getType() != 1 || networkInfo.isConnected() || DmrController.this.state == "Stopped" || DmrController.this.stoppedByNetwork) {
                            return;
                        }
                        DmrController.this.stoppedByNetwork = true;
                        DmrController.this.stopDMR(true);
                    } else if (DmrController.this.stoppedByNetwork) {
                        // Wi-Fi is back after a network-triggered stop
                        DmrController.this.stoppedByNetwork = false;
                        // A state still marked Starting or Started, for example while the queued
                        // stop has not yet run, gets a full stop and start; otherwise the last
                        // name and callback start it again.
                        if (DmrController.this.state != "Stopped") {
                            DmrController.this.restartDMR(DmrController.this.dmrName);
                        } else {
                            DmrController.this.startDMR(DmrController.this.dmrName, DmrController.this.callbackName);
                        }
                    }
                }
            }
        };
        this.activity.getApplicationContext().registerReceiver(this.networkReceiver, intentFilter);
    }

    public final String getDMRState() {
        return this.state;
    }

    /**
     * The stop runs synchronously on this thread, so the old server and advertiser are gone before
     * the new start task is queued.
     */
    public final void restartDMR(String name) {
        stopDMR(false);
        startDMR(name, this.callbackName);
    }

    /**
     * Publishes hotspot mode through the static HostInterface.wifiApEnabled before the start task
     * reads network addresses.
     */
    public final void startDMR(String name, String callbackName) {
        if (isHotspotEnabled()) {
            HostInterface.wifiApEnabled = true;
        } else {
            HostInterface.wifiApEnabled = false;
        }
        // Starting is set at once; the task later sets Started or Stopped, or leaves Starting
        // while a timed retry is pending.
        this.state = "Starting";
        if (threadPool == null || threadPool.isShutdown()) {
            threadPool = new ThreadPoolExecutor(5, 5, 2, TimeUnit.SECONDS, taskQueue);
        }
        if (this.timer == null) {
            this.timer = new Timer("UPnPRenderer Timer");
        }
        try {
            threadPool.execute(new StartDmrTask(name, callbackName));
            // Name and callback are kept only after the pool accepts the task, so a rejected start
            // leaves the previous values for network restarts.
            this.dmrName = name;
            this.callbackName = callbackName;
        } catch (RejectedExecutionException e) {
            DebugLog.error("UPnPMediaRenderer", "[startDMR] startDMR Exception");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Status", "Fail");
                jsonObject.put("Reason", "startDMR Exception");
                this.state = "Stopped";
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            // A rejected start is reported straight to the caller's callback, with the state
            // already reset to Stopped.
            this.bridge.AddJSFunction(callbackName, new String[]{"DMR Start", jsonObject.toString()});
        }
    }

    /**
     * With z true the teardown runs on the pool and the calling thread does not wait for it; if
     * the pool rejects the task, the stop runs inline instead.
     */
    public final void stopDMR(boolean z) {
        DebugLog.info("UPnPMediaRenderer", "stopDMR runAsync=" + String.valueOf(z));
        if (z) {
            try {
                threadPool.execute(new Runnable() {
                    @Override
                    public final void run() {
                        DmrController.this.stopDMR();
                    }
                });
                return;
            } catch (RejectedExecutionException e) {
                DebugLog.info("UPnPMediaRenderer", "[stopDMR] exception");
                e.printStackTrace();
                stopDMR();
                return;
            }
        }
        stopDMR();
    }

    public final void stopDMR() {
        // Blocks until a running start task releases the lock, so the teardown sees a finished
        // start rather than a half-built one.
        operationLock.lock();
        DebugLog.info("UPnPMediaRenderer", "[stopDMR] enter!");
        if (this.httpServer != null) {
            try {
                if (this.httpServer.server != null) {
                    this.httpServer.server.close();
                    this.httpServer.server = null;
                }
                // Clearing the handler's static engine makes later GET requests get 400 instead of
                // reaching a reset engine.
                if (UpnpHttpServerHandler.engine != null) {
                    DmrEngine.reset();
                    UpnpHttpServerHandler.engine = null;
                }
                this.httpServer = null;
            } catch (IOException e) {
                DebugLog.info("UPnPMediaRenderer", "[stopDMR] stopDMR exception! " + e.getMessage());
                e.printStackTrace();
            }
        }
        // Runs even when no handler existed; nulling engine makes the getters return null and lets
        // the next start build a fresh engine.
        if (engine != null) {
            DmrEngine.reset();
            engine = null;
        }
        if (this.ssdpAdvertiser != null) {
            this.ssdpAdvertiser.stop(true);
            this.ssdpAdvertiser = null;
        }
        this.state = "Stopped";
        DebugLog.info("UPnPMediaRenderer", "[stopDMR] Success");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Status", "Success");
        } catch (JSONException e2) {
        }
        // The stop result always goes to the fixed default callback, not to one passed to
        // startDMR.
        this.bridge.AddJSFunction("hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI", new String[]{"DMR Stop", jsonObject.toString()});
        operationLock.unlock();
        DebugLog.info("UPnPMediaRenderer", "[stopDMR] end!");
    }

    /**
     * Unregisters the receiver first so no network event can queue work during teardown, then
     * interrupts the pool threads and waits for them without a time limit; it does not call
     * stopDMR.
     */
    public final void uninit() {
        DebugLog.info("UPnPMediaRenderer", "[uninit] enter!");
        if (!(this.activity == null || this.networkReceiver == null)) {
            this.activity.getApplicationContext().unregisterReceiver(this.networkReceiver);
            this.networkReceiver = null;
        }
        if (threadPool != null) {
            threadPool.shutdownNow();
            try {
                while (!threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS)) {
                    DebugLog.info("UPnPMediaRenderer", "[uninit] m_threadPool still has threads!");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            threadPool = null;
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
        DebugLog.info("UPnPMediaRenderer", "[uninit] exit!");
    }

    /**
     * Timer task that retries a start after a failed server open by calling startDMR again, which
     * queues a fresh StartDmrTask.
     */
    final class DelayedStartTask extends TimerTask {
        String callbackName;
        String dmrName;

        public DelayedStartTask(String name, String callbackName) {
            this.callbackName = "";
            this.dmrName = name;
            this.callbackName = callbackName;
        }

        @Override
        public final void run() {
            DmrController.this.startDMR(this.dmrName, this.callbackName);
        }
    }

    /**
     * Does the real start on a pool thread while holding operationLock; every branch unlocks
     * before it returns, and every branch except the timed retry reports one "DMR Start" result.
     */
    final class StartDmrTask implements Runnable {
        private String callbackName;
        private String dmrName;

        public StartDmrTask(String name, String callbackName) {
            this.dmrName = name;
            this.callbackName = callbackName;
        }

        @Override
        public final void run() {
            DebugLog.info("UPnPMediaRenderer", "[startDMRTask] start!");
            DmrController.operationLock.lock();
            JSONObject jsonObject = new JSONObject();
            // With no usable address nothing is built, and the start fails at once.
            if (HostInterface.countAddresses() == 0) {
                try {
                    jsonObject.put("Status", "Fail");
                    jsonObject.put("Reason", "No available network interface");
                } catch (JSONException e) {
                }
                String[] strArr = new String[]{"DMR Start", jsonObject.toString()};
                DmrController.this.bridge.AddJSFunction(this.callbackName, strArr);
                DmrController.this.state = "Stopped";
                DmrController.operationLock.unlock();
            } else {
                // Engine, advertiser and handler are built together only when no engine exists;
                // stopDMR clears all three, while a timed retry finds them still set and reuses
                // them.
                if (DmrController.engine == null) {
                    DebugLog.info("UPnPMediaRenderer", "[startDMR] m_DMREngine == null.");
                    DmrController.engine = new DmrEngine(this.dmrName, DmrController.this.bridge);
                    String udn = DmrEngine.getUdn();
                    DebugLog.info("UPnPMediaRenderer", "[startDMR] uuid == " + String.valueOf(udn));
                    DmrController.this.ssdpAdvertiser = new SsdpDevice("DMR", udn);
                    DmrController.this.httpServer = new UpnpHttpServerHandler(DmrController.this.bridge, DmrController.engine);
                }
                // httpServer can be null here only when an engine already existed without a
                // handler; that start is reported as failed.
                if (DmrController.this.httpServer == null) {
                    DmrController.this.state = "Stopped";
                    DebugLog.info("UPnPMediaRenderer", "[startDMR] m_HttpServer == null");
                    try {
                        jsonObject.put("Status", "Fail");
                        jsonObject.put("Reason", "m_HttpServer == null");
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    String[] strArr = new String[]{"DMR Start", jsonObject.toString()};
                    DmrController.this.bridge.AddJSFunction(this.callbackName, strArr);
                    DmrController.operationLock.unlock();
                } else {
                    // A server that is already open skips startup and is reported as started again
                    // with its current address.
                    if (!DmrController.this.httpServer.server.isOpened()) {
                        int startResult = DmrController.this.httpServer.startServer();
                        if (startResult == DmrController.this.httpServer.noneCode) {
                            try {
                                jsonObject.put("Status", "Fail");
                                jsonObject.put("Reason", "No available network interface");
                            } catch (JSONException e3) {
                            }
                            String[] strArr2 = new String[]{"DMR Start", jsonObject.toString()};
                            DmrController.this.bridge.AddJSFunction(this.callbackName, strArr2);
                            DmrController.this.state = "Stopped";
                            DmrController.operationLock.unlock();
                            return;
                        } else {
                            // A failed open leaves the state at Starting and retries through the
                            // timer, so a bind failure at time t retries at t+5 s and again every
                            // 5 s while open keeps failing.
                            if (startResult == DmrController.this.httpServer.failureCode) {
                                // retry the whole start in five seconds
                                TimerTask delayedStartTask = DmrController.this.new DelayedStartTask(this.dmrName, this.callbackName);
                                DebugLog.info("UPnPMediaRenderer", "[startDMR] HTTP Server not started.");
                                DmrController.this.timer.schedule(delayedStartTask, 5000);
                                DmrController.this.state = "Starting";
                                DmrController.operationLock.unlock();
                                return;
                            } else {
                                if (DmrController.engine != null) {
                                    // The root URL is built from the address and port the server
                                    // actually bound.
                                    DmrEngine.setRootUrl(DmrController.this.httpServer.getHostAddress(), DmrController.this.httpServer.getPortString());
                                }
                                if (DmrController.this.ssdpAdvertiser != null) {
                                    // open the SSDP sockets, answer searches and start advertising the device
                                    DmrController.this.ssdpAdvertiser.start2();
                                    DmrController.this.ssdpAdvertiser.httpPort = DmrController.this.httpServer.getPortString();
                                }
                            }
                        }
                    }
                    DmrController.this.state = "Started";
                    DebugLog.info("UPnPMediaRenderer", "[startDMR] Success");
                    try {
                        jsonObject.put("Status", "Success");
                        jsonObject.put("Name", this.dmrName);
                        jsonObject.put("Location", "http://" + DmrController.this.httpServer.getHostAddress() + ":" + DmrController.this.httpServer.getPortString());
                    } catch (JSONException e4) {
                    }
                    String[] strArr3 = new String[]{"DMR Start", jsonObject.toString()};
                    DmrController.this.bridge.AddJSFunction(this.callbackName, strArr3);
                    DmrController.operationLock.unlock();
                    DebugLog.info("UPnPMediaRenderer", "[startDMRTask] end!");
                }
            }
        }
    }
}
