/*
 * Shares one process-wide set of broadcast receivers between web pages and native code, counted by
 * getInstance and release. Media and WiFi broadcasts are forwarded to a single JavaScript callback
 * name set by the page. WiFi, connectivity and battery broadcasts are also published to
 * java.util.Observer lists that native code subscribes to. Receivers read the callback name under
 * one lock, and the page methods write it under the same lock. Receivers are registered in the
 * constructor and unregistered only when the count drops back to zero.
 */
package com.torletro.wonton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.jsbridge.JsBridge;
import com.torletro.jsbridge.WebViewBridge;
import com.torletro.util.ReflectiveLog;

import java.util.Observable;
import java.util.Observer;

public class DeviceEventMonitor implements JsBridge {
	private final String tag = DeviceEventMonitor.class.getSimpleName();
	private static DeviceEventMonitor instance;
	/**
	 * Number of getInstance calls not yet matched by release; receivers stay registered while it
	 * is above zero.
	 */
	private static int refCount;
	
	@Override
	public void release() {
		// Each release undoes one getInstance; a count that goes negative is logged and, like any
		// nonzero count, leaves the receivers registered.
		refCount--;
		if(refCount < 0) Log.w(tag, "release() refCount<0");
		if(refCount != 0) return;
		/* unregister receiver */
		context.unregisterReceiver(this.mediaReceiver);
		context.unregisterReceiver(this.wifiReceiver);
		context.unregisterReceiver(this.networkReceiver);
		context.unregisterReceiver(this.batteryReceiver);
		synchronized(lock){    	    	
			broadcastCallback = null;
		}
		
		// Clearing the static instance lets the next getInstance build a new monitor with new
		// receivers; observers added to this one stay with this object.
		context = null;	
		jsCaller = null;
		instance = null;
	}
	
	/**
	 * Held while broadcastCallback is set or cleared and while a receiver reads it to call the
	 * page.
	 */
	private Object          lock              = new Object();
	private String          broadcastCallback = null;
	private WebViewBridge   jsCaller;
	private Context         context;
	private BroadcastReceiver mediaReceiver, wifiReceiver, networkReceiver, batteryReceiver;
	private ObservableValue<Void>    batteryObservable = null;
	private ObservableValue<Void>    wifiObservable = null;
	private ObservableValue<Boolean> networkObservable = null;
	
	
	/**
	 * Observable notifies only after setChanged, so publish sets the flag first; without it
	 * notifyObservers would do nothing. The argument reaches each Observer.update as given.
	 */
	public final class ObservableValue<T> extends Observable {
        public final void publish(T t) { setChanged(); notifyObservers(t); }
    }	
	
	public void addObserverBatteryEvent(Observer batteryObserver) {
		batteryObservable.addObserver(batteryObserver);
	}

	public void deleteObserverBatteryEvent(Observer batteryObserver) {
		batteryObservable.deleteObserver(batteryObserver);
	}
	
	public void addObserverWiFiEvent(Observer wifiObserver) {
		wifiObservable.addObserver(wifiObserver);
	}

	public void deleteObserverWiFiEvent(Observer wifiObserver) {
		wifiObservable.deleteObserver(wifiObserver);
	}
	
	public void addNetworkObserver(Observer networkObserver) {
		networkObservable.addObserver(networkObserver);
	}
	
	public void deleteNetworkObserver(Observer networkObserver) {
		networkObservable.deleteObserver(networkObserver);
	}
	

	private DeviceEventMonitor(Context context, WebViewBridge jsCaller) {
		batteryObservable = new ObservableValue<Void>();
		wifiObservable = new ObservableValue<Void>();
		
		this.context = context;
		this.jsCaller = jsCaller;
		/* Media Event Listener */
		this.mediaReceiver = new BroadcastReceiver() {
			@Override
    		public final void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				
				/* ==For debug== */
				ReflectiveLog.logWithLevel("d", tag, "mReceiver Received " + action);
				
				synchronized(lock){    									
    				if(DeviceEventMonitor.this.broadcastCallback != null) {
    					String[] arguments = new String [] {action};
    					
    					if(DeviceEventMonitor.this.jsCaller != null){
    						DeviceEventMonitor.this.jsCaller.CallJSFunction(DeviceEventMonitor.this.broadcastCallback, arguments);
    					}
    				}
    			}    			
    		}
    	};
    	
    	IntentFilter intentFilterMedia = new IntentFilter(); 
    	intentFilterMedia.addAction(android.content.Intent.ACTION_MEDIA_MOUNTED);
    	intentFilterMedia.addAction(android.content.Intent.ACTION_MEDIA_UNMOUNTED);
    	intentFilterMedia.addAction(android.content.Intent.ACTION_MEDIA_SCANNER_STARTED);
    	intentFilterMedia.addAction(android.content.Intent.ACTION_MEDIA_SCANNER_FINISHED);    	
    	intentFilterMedia.addAction(android.content.Intent.ACTION_MEDIA_EJECT);
    	intentFilterMedia.addAction(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    	intentFilterMedia.addAction(android.content.Intent.ACTION_MEDIA_SHARED);
    	// Media broadcasts carry a file URI as data, and a filter with no data scheme does not
    	// match intents that have data, so without this none of these actions would arrive.
    	intentFilterMedia.addDataScheme("file");       
    	this.context.registerReceiver(this.mediaReceiver, intentFilterMedia); 
		
		/* WiFi Event Listener */
		this.wifiReceiver = new BroadcastReceiver() {
			public final void onReceive(Context context, Intent intent) {				
				final String action = intent.getAction();
				/* ==For debug== */
				ReflectiveLog.logWithLevel("d", tag, "mWifiReceiver Received " + action);

				WifiManager wifiManager = (WifiManager)DeviceEventMonitor.this.context.getSystemService(Context.WIFI_SERVICE);
				
				StringBuilder strBuilder = new StringBuilder(256);      	
				/* ==Format==
				 * {"isConnected":bool, "wifiState":int}
 				 */
				if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					NetworkInfo network = intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);
					strBuilder.append("{\"isConnected\":");
					strBuilder.append(network.isConnected());
					strBuilder.append(",");
					strBuilder.append("\"wifiState\":");
					strBuilder.append(wifiManager.getWifiState());
					strBuilder.append("}");
				}
				
				final String mMessage = strBuilder.toString();
				
				synchronized(lock){    									
    				if(DeviceEventMonitor.this.broadcastCallback != null) {
    					String[] arguments;
    					if(mMessage == null){
    						arguments = new String [] {action};
    					}else{
    						arguments = new String [] {action, mMessage};
    					}

    					if(DeviceEventMonitor.this.jsCaller != null){    						
    						DeviceEventMonitor.this.jsCaller.CallJSFunction(DeviceEventMonitor.this.broadcastCallback, arguments);
    					}
    				}
    			}				
				// Observers are notified after the page, outside the lock, with a null argument,
				// so they must read WiFi state themselves.
				wifiObservable.publish(null);
			}
		};
		
		IntentFilter intentFilterWifi = new IntentFilter();
		intentFilterWifi.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		this.context.registerReceiver(this.wifiReceiver, intentFilterWifi);
		
		networkObservable = new ObservableValue<Boolean>();
		IntentFilter intentFilterNetwork = new IntentFilter();
		intentFilterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				// True when the broadcast reports no network at all; false otherwise, including
				// when the extra is absent.
				Boolean isNoConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				networkObservable.publish(isNoConnection);
			}
		};
		this.context.registerReceiver(this.networkReceiver, intentFilterNetwork);
		
		/* Battery Event Listener */
		IntentFilter intentFilterBattery = new IntentFilter();
		intentFilterBattery.addAction(Intent.ACTION_BATTERY_LOW);
		intentFilterBattery.addAction(Intent.ACTION_BATTERY_OKAY);
		intentFilterBattery.addAction(Intent.ACTION_POWER_CONNECTED);
		intentFilterBattery.addAction(Intent.ACTION_POWER_DISCONNECTED);

		batteryReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				// All four actions notify battery observers with null, so observers learn that
				// something changed but not which event.
				if (action.equals(Intent.ACTION_BATTERY_LOW)) {
					batteryObservable.publish(null);
				} else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
					batteryObservable.publish(null);
				} else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
					batteryObservable.publish(null);
				} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
					batteryObservable.publish(null);
				}
			}
		};

		this.context.registerReceiver(this.batteryReceiver, intentFilterBattery);
	}
	
	/**
	 * Each call adds a reference that needs a matching release. The context is used only when the
	 * instance is first built. A non-null jsCaller replaces the bridge used for page callbacks,
	 * and a null one keeps the current bridge.
	 */
	public static DeviceEventMonitor getInstance(Context context, WebViewBridge jsCaller) {
		refCount++;
		if(instance != null) {
			if(jsCaller != null) instance.jsCaller = jsCaller;
			return instance;
		}
		return instance = new DeviceEventMonitor(context, jsCaller);
	}
	
	@JavascriptInterface
	public void setBroadcastReceivedCallback(String callback) {
		synchronized(lock) {
			broadcastCallback = callback;
		}
	}
	
	@JavascriptInterface
	public void unsetBroadcastReceivedCallback(String callback) {
		synchronized(lock) {
			broadcastCallback = null;
		}		
	}
}
