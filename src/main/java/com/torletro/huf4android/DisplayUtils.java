/*
 * Bridges device, network and media queries to JavaScript through @JavascriptInterface methods,
 * with static twins that take a Context for native callers. The constructor connects a
 * MediaScannerConnection. scanMedia stores one callback name and scans a path; onScanCompleted
 * then clamps a future date taken, finds a thumbnail path and calls that name through
 * host.CallJSFunction with a JSON string. The Wi-Fi and Miracast launchers store a callback name
 * and start an activity through host, and the matching result methods call that name back with
 * null params. release disconnects the scanner and drops host, after which a completed scan sends
 * no callback.
 */
package com.torletro.huf4android;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.jsbridge.JsBridge;
import com.torletro.util.FileNames;
import com.torletro.util.NetUtils;
import com.torletro.util.ReflectiveLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DisplayUtils implements JsBridge {
  private static final String TAG = "l";

  /**
   * JavaScript function name stored by startWifiSettings and called by onWifiSettingsResult; the
   * Miracast field below pairs with its two methods the same way.
   */
  private String pendingWifiCallback = null;
  private String pendingMiracastCallback = null;

  HufHost host;
  /**
   * Connected in the constructor and disconnected in release; scanMedia scans only while it
   * reports connected.
   */
  private MediaScannerConnection scanner;
  /**
   * Holds one pending callback name: each scanMedia overwrites it and onScanCompleted clears it
   * after one call, so overlapping scans report once, to the latest name.
   */
  private String scanCallback = null;

  public DisplayUtils(HufHost host) {
    this.host = host;
    // host is passed as the Context the scanner binds with, so HufHost must be a Context subtype.
    scanner = new MediaScannerConnection(this.host, new MediaScannerConnection.MediaScannerConnectionClient() {
      public final void onMediaScannerConnected() {
        ReflectiveLog.logWithLevel("d", TAG, "Connected to Media Scanner Service");
      }

      public final void onScanCompleted(String fileName, Uri uri) {
        ReflectiveLog.logWithLevel("d", TAG, "Scanned file= " + String.valueOf(fileName));
        ReflectiveLog.logWithLevel("d", TAG, "Scanned URI= " + String.valueOf(uri));

        // Clamp a "date taken" that lies in the future to the current time
        if (uri != null && uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
          String[] projection = new String[1];
          projection[0] = MediaStore.Images.ImageColumns.DATE_TAKEN;
          Cursor dateCursor = App.getAppContext().getContentResolver().query(uri, projection, null, null, null);
          // A null cursor returns from the whole callback, so JavaScript gets no reply for that
          // scan.
          if (dateCursor == null)
            return;
          int columnIndex = dateCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
          long currentTime = System.currentTimeMillis();
          if (dateCursor.moveToFirst()) {
            long dateTaken = dateCursor.getLong(columnIndex);
            // Example: a dateTaken 5000 ms ahead of now is rewritten to now, while an equal or
            // earlier value is kept; an empty cursor skips the check entirely.
            if (dateTaken > currentTime) {
              ContentValues contentValue = new ContentValues();
              contentValue.put(MediaStore.Images.ImageColumns.DATE_TAKEN, Long.valueOf(currentTime));
              ContentResolver contentResolver = App.getAppContext().getContentResolver();
              contentResolver.update(uri, contentValue, null, null);
              ReflectiveLog.logWithLevel("d", TAG, "Updated dateTaken " + dateTaken + " -> " + currentTime);
            }
          }
          dateCursor.close();
        }
        
        // Starts empty so the JSON carries an empty albumArtURI when uri is null or both lookups
        // fail.
        String mAlbumArt = "";
        ContentResolver resolver = App.getAppContext().getContentResolver();
        String[] pathArray = new String[1];
        pathArray[0] = MediaStore.Images.Media.DATA;

        if (uri != null) {
          // The image id is the URI's last path segment read as a number, e.g. a URI ending in /42
          // gives 42.
          long mId = ContentUris.parseId(uri);
          try {
            // Asks the thumbnails table for the DATA path of the row whose image_id equals that
            // id; the id is numeric, so it goes into the selection unquoted.
            Cursor cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, pathArray, "image_id=" + mId, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
              if (cursor != null)
                cursor.close();
              // With no thumbnail row, ThumbnailCache.getThumbnail is asked for a MICRO_KIND
              // thumbnail of this id and file, and whatever path it returns is used.
              String thumbnailPath = com.torletro.spark.bucket.ThumbnailCache.getThumbnail(resolver, mId,
                  fileName, MediaStore.Images.Thumbnails.MICRO_KIND);
              mAlbumArt = thumbnailPath;
            } else {
              try {
                // Column 0 is DATA, the only projected column, i.e. the thumbnail file's path; the
                // finally closes the cursor even if reading fails.
                mAlbumArt = cursor.getString(0);
              } finally {
                cursor.close();
              }
            }
          } catch (Exception e) {
            // Any lookup failure is printed and mAlbumArt keeps its value, so the JavaScript
            // callback below still fires.
            e.printStackTrace();
          }
        }

        // Skipped after release, which nulls host, and when no scanMedia call left a name pending.
        if (host != null && scanCallback != null) {
          String[] params = new String[1];
          // Builds {"path":"…","uri":"…","albumArtURI":"…"} by appending the values as they are; a
          // null uri becomes the text null, giving "uri":"null".
          params[0] = new StringBuilder(1024).append("{\"path\":\"").append(fileName).append("\",")
              .append("\"uri\":\"")
              .append(String.valueOf(uri)).append("\",")
              .append("\"albumArtURI\":\"")
              .append(mAlbumArt.toString())
              .append("\"}")
              .toString();
              host.CallJSFunction(scanCallback , params);
              // Cleared so a later scan completion without a new scanMedia call does not call the
              // same function again.
              scanCallback = null;
        }
      }
    });
    // The connection completes asynchronously; until it does, scanMedia only logs an error and
    // does not scan.
    this.scanner.connect();
  }

  public void invokeOnCameraFinishCallback() {}

  public void release() {
    // Disconnects only a live connection; clearing host makes any later scan completion skip its
    // JavaScript callback.
    if (scanner.isConnected())
      scanner.disconnect();
    host = null;
  }

  @JavascriptInterface
  public String getLocalIPList() {
    // Builds a JSON array of quoted addresses from NetUtils, with a comma before each one after
    // the first; two addresses give ["a","b"] and a count of zero gives [].
    String nameRef = "[";
    int i = NetUtils.getIpCount();
    for (int itmp = 0; itmp < i; itmp++) {
      if (itmp > 0) //If it's not the first item
        nameRef += ",";
      String ips = NetUtils.getIpAddress(itmp);
      nameRef += "\"" + ips + "\"";
      ReflectiveLog.logWithLevel("d", TAG, ips);
    }

    nameRef += "]";
    ReflectiveLog.logWithLevel("d", TAG, nameRef);
    
    return nameRef;

  }

  @JavascriptInterface
  public int getWifiState() {
    Context context = App.getAppContext();
    // Without an application context the state is reported as WIFI_STATE_UNKNOWN instead of
    // querying WifiManager.
    if (context == null)
      return WifiManager.WIFI_STATE_UNKNOWN;

    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(
        Context.WIFI_SERVICE);
    return wifi.getWifiState();
  }

  @JavascriptInterface
  public void startWifiSettings(String callback) {
    // Stored before the launch so onWifiSettingsResult has a name to call back.
    pendingWifiCallback = callback;
    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    host.startActivityForResult(intent, 102);
  }

  /**
   * Ignores the request code, result and data: it calls the stored name with null params whenever
   * one was set.
   */
  public void onWifiSettingsResult(int requestCode, int resultCode, Intent data) {
    if (pendingWifiCallback != null) {
      host.CallJSFunction(pendingWifiCallback, null);
    }
  }

  @JavascriptInterface
  public void startMiracastSettings(String callback) {
    // The name is stored before the launch, and any Throwable from building or starting the intent
    // is logged instead of reaching JavaScript; the name stays stored even then.
    try {
      pendingMiracastCallback = callback;
      Intent intent = new Intent("com.nvidia.settings.MIRACAST_SETTINGS");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
      host.startActivityForResult(intent, 104);
    } catch (Throwable t) {
      Log.w(TAG, "Error: startMiracastSettings: ", t);
    }
  }

  public void onMiracastSettingsResult(int requestCode, int resultCode, Intent data) {
    if (pendingMiracastCallback != null) {
      host.CallJSFunction(pendingMiracastCallback, null);
    }
  }

  /**
   * Returns false when no NetworkInfo exists for type 1, otherwise whether that network is
   * connected.
   */
  public static boolean isWifiConnected(Context context) {
    ConnectivityManager connManager = (ConnectivityManager) context
        .getSystemService("connectivity");
    NetworkInfo netInfo = connManager.getNetworkInfo(1);
    if (netInfo == null) {
      Log.d("TAG", "isEthernetConnected isWifiConnected netInfo == null");
      return false;
    }
    return netInfo.isConnected();
  }

  @JavascriptInterface
  public boolean isWifiConnected() {
    ConnectivityManager connManager = (ConnectivityManager) App.getAppContext()
        .getSystemService("connectivity");
    NetworkInfo netInfo = connManager.getNetworkInfo(1);
    if (netInfo == null) {
      Log.d("TAG", "isEthernetConnected isWifiConnected netInfo == null");
      return false;
    }
    return netInfo.isConnected();
  }

  /**
   * Each missing piece, whether a null context, manager or NetworkInfo for type 9, yields false
   * instead of an exception.
   */
  @TargetApi(13)
  public static boolean isEthernetConnected(Context context) {
    if (context == null)
      return false;

    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
        "connectivity");
    if (cm == null)
      return false;

    NetworkInfo netInfo = cm.getNetworkInfo(9);
    if (netInfo == null)
      return false;

    return netInfo.isConnected();
  }

  @JavascriptInterface
  public boolean isEthernetConnected() {
    return isEthernetConnected(App.getAppContext());
  }

  /**
   * Returns true at the first network that is both available and connected; a null or empty list
   * gives false.
   */
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
    NetworkInfo[] infos = cm.getAllNetworkInfo();
    if (infos != null && infos.length > 0) {
      for (NetworkInfo info : infos) {
        if (info.isAvailable() && info.isConnected())
          return true;
      }

      return false;
    }
    return false;
  }

  /**
   * True when either the Wi-Fi or the Ethernet check passes; unlike isNetworkAvailable, no other
   * network type counts.
   */
  public static boolean checkNetWork(Context context) {
    if ((!isWifiConnected(context)) && (!isEthernetConnected(context))) {
      ReflectiveLog.logWithLevel("d", TAG, "[checkNetWork] AP can not autoupload ");
      return false;
    }
    ReflectiveLog.logWithLevel("d", TAG, "[checkNetWork] AP can autoupload ");
    return true;
  }

  @JavascriptInterface
  public boolean checkNetWork() {
    if ((!isWifiConnected()) && (!isEthernetConnected())) {
      ReflectiveLog.logWithLevel("d", TAG, "[checkNetWork] AP can not autoupload ");
      return false;
    }
    ReflectiveLog.logWithLevel("d", TAG, "[checkNetWork] AP can autoupload ");
    return true;
  }

  public static boolean isCharging(Context context) {
    // A null receiver only reads the last sticky battery broadcast without registering anything; a
    // missing status extra defaults to 1, which never equals the 2 tested here.
    Intent batteryIntent = context.registerReceiver(null,
        new IntentFilter("android.intent.action.BATTERY_CHANGED"));
    return batteryIntent.getIntExtra("status", 1) == 2;
  }

  @JavascriptInterface
  public boolean isWifiApEnabled() {
    boolean isWifiAp = false;
    Context context = App.getAppContext();
    if (context == null)
      return false;

    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(
        Context.WIFI_SERVICE);
    try {
      // Looks the method up by name at runtime; any of the caught reflection failures is printed
      // and leaves the result false.
      Method method = wifi.getClass().getMethod("isWifiApEnabled");
      if (method != null)
        isWifiAp = ((Boolean) method.invoke(wifi)).booleanValue();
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
    return isWifiAp;
  }

  @JavascriptInterface
  public static boolean isWifiApEnabledStatic() {
    boolean isWifiAp = false;
    Context context = App.getAppContext();
    if (context == null)
      return false;

    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(
        Context.WIFI_SERVICE);
    try {
      Method method = wifi.getClass().getMethod("isWifiApEnabled");
      if (method != null)
        isWifiAp = ((Boolean) method.invoke(wifi)).booleanValue();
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
    return isWifiAp;
  }

  @JavascriptInterface
  public void scanMedia(String path, String callback) {
    // The name is stored even when the scanner is not connected; the null MIME type lets the
    // scanner infer the type from the file extension.
    scanCallback = callback;
    if (scanner.isConnected()) {
      scanner.scanFile(path, null);
    } else
      ReflectiveLog.logWithLevel("e", TAG, "Media Scanner Connection has not been established");
  }

  @JavascriptInterface
  public void deleteImageThumbnail(String path) {
    // The id is the text after the last underscore, e.g. "thumb_123" gives 123; with no underscore
    // the whole string is parsed, and a non-numeric id throws NumberFormatException.
    int index = path.lastIndexOf('_');
    long imageId = Long.valueOf(path.substring(index + 1)).longValue();
    ContentResolver resolver = App.getAppContext().getContentResolver();
    com.torletro.spark.bucket.ThumbnailCache.removeThumbnail(resolver, imageId);
  }

  @JavascriptInterface
  public void getHTTPStatus(String httpStatusCallback, String dmr, String errorFunc) {
    Thread th = new Thread(new Runnable() {
      public void run() {
      }
    });
    th.start();
  }

  @JavascriptInterface
  public String getFilePathByUri(String content) {
    Log.i(TAG, "getFilePathByUri: " + String.valueOf(content));
    Uri uri = Uri.parse(content);
    return FileNames.getPathFromUri(host, uri);
  }

  @JavascriptInterface
  public long getFileSizeFromPath(String filepath) {
    return FileNames.getFileSize(filepath);
  }

  public static int pixalFromDp(HufHost fragment, float dp) {
    // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 5 dp at density 1.5 gives
    // 7.5 + 0.5 = 8 px.
    return (int) (0.5F + fragment.getResources().getDisplayMetrics().density * dp);
  }

  public static int dpFromPixal(HufHost host, int pixal) {
    // The cast truncates instead of rounding, e.g. 7 px at density 1.5 gives 4.67, so 4 dp, and
    // pixalFromDp(4) gives 6 px, not 7.
    return (int) (pixal / host.getResources().getDisplayMetrics().density);
  }

  /**
   * id is a theme attribute resolved through the context's current theme, not a drawable resource
   * id.
   */
  public static Drawable resolveDrawable(Context context, int id) {
    return obtainThemeDrawable(context, id);
  }

  private static Drawable obtainThemeDrawable(Context context, int attr) {
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(
        new int[] { attr });
    try {
      Drawable drawable = typedArray.getDrawable(0);
      return drawable;
    } finally {
      // Recycles the TypedArray after the drawable is read, and also when getDrawable throws.
      typedArray.recycle();
    }
  }

  public static boolean checkAppInstalled(String packageName) {
    boolean isInstalled = false;
    PackageManager packageManager = App.getAppContext().getPackageManager();
    try {
      // Only NameNotFoundException means not installed; any other exception from the lookup
      // propagates.
      packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      isInstalled = true;
    } catch (PackageManager.NameNotFoundException e) {
      isInstalled = false;
    }

    return isInstalled;
  }

  public static boolean isBatteryLow(Context context) {
    Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    int level = batteryIntent.getIntExtra("level", -1);
    int scale = batteryIntent.getIntExtra("scale", -1);

    // Example: level 12 of scale 100 gives 12 percent, which is low; level 30 of 200 gives exactly
    // 15, which is not below the threshold.
    float batteryPct = 100.0f * (float)(level / (float) scale);

    return (batteryPct < 15.0f);
  }
}
