/*
 * Gives the rest of the app static access to the running Application: its context, resources,
 * package version, a main-thread Handler, a map of activities by key and the start, stop and check
 * calls for FaceDetectService. onCreate stores the instance and builds mainHandler, so every
 * static helper depends on it having run. Until then most resource and version helpers return
 * null, false or 0, and runOnUiThread drops its runnable. The shared NetworkManager is built
 * lazily from the stored instance.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.widget.Toast;

import com.torletro.face.service.FaceDetectService;
import com.torletro.network.NetworkManager;
import com.torletro.network.request.NoticeStatusResponse;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.LogcatLogger;
import com.facebook.FacebookSdk;

import java.io.File;
import java.util.HashMap;

/**
 * A common place for storing/accessing context and activity objects.
 */
public class App extends MultiDexApplication
{
    // ================================
    // File related constant
    // ================================
    public static final String FILE_SEPARATOR = File.separator;
    /**
     * Read once from the system property when the class loads, so it is the platform's line
     * ending, such as "\n" on Android.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static boolean debuggable = true;

    // ================================
    // Keys for activityMap
    // ================================
    public enum ActivityKey
    {
        Notice
    }

    /**
     * Static and shared by every caller; each ActivityKey holds at most one activity, and no code
     * in this class removes an entry.
     */
    static final HashMap<ActivityKey, Activity> activityMap = new HashMap<ActivityKey, Activity>();

    // ================================
    // Private static member
    // ================================

    // Global handler for main UI thread
    private static Handler mainHandler = null;

    /**
     * Null until onCreate runs; getAppContext and the helpers built on it test this to decide
     * whether to return defaults.
     */
    private static App instance = null;

    // ================================
    // Shared members
    // ================================
    static NetworkManager faceDetector;

    public Pair<Long, NoticeStatusResponse> cacheEntry;

    // ================================
    // Override
    // ================================
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must come first, since getBoolean below and every later helper reach resources through
        // this field.
        instance = this;

        // Start log caching when it is enabled
        if(AppPreferences.getInstance(this).isEnableLogCache()){
            LogcatLogger.getInstance(this).startLogcat();
        }

        // Initialize the main handler by this App instance context
        mainHandler = new Handler(getMainLooper());

        // A VerifyError raised here is ignored
        try {
            // This resource read goes through the stored instance, so it only works because
            // instance was assigned above. The SDK application id is set only when the config flag
            // is false.
            if (!getBoolean(R.integer.CONFIG_IS_BUNDLE_VER)) {
                FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
            }
        }
        catch (VerifyError e) {
        }
    }

    // ================================
    // Public/Protected Interfaces
    // ================================

    public static App getInstance()
    {
        return instance;
    }

    public static Context getAppContext()
    {
        return (instance == null) ? null : instance.getApplicationContext();
    }

    public static Resources fetchResources()
    {
        Context appContext = getAppContext();
        if (null == appContext)
            return null;

        return appContext.getResources();
    }

    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Runs after the super call because MultiDex.install needs the base context already
        // attached in order to load the secondary dex files.
        MultiDex.install(this);
    }

    /**
     * With no App instance this returns false; otherwise Resources.getBoolean throws
     * NotFoundException for an unknown id.
     */
    public static boolean getBoolean(int value)
    {
        Resources resources = fetchResources();
        if (null == resources) return false;
        return resources.getBoolean(value);
    }

    /**
     * Returns 0 before onCreate, which callers cannot tell apart from a resource whose value
     * really is 0.
     */
    public static int getInteger(int id)
    {
        Resources resources = fetchResources();
        if (null == resources) return 0;

        return resources.getInteger(id);
    }

    public static String getResourceString(int resID)
    {
        Resources resources = fetchResources();
        if (null == resources) return null;

        return resources.getString(resID);
    }

    /**
     * formatArgs fill the placeholders in the resource string following String.format rules, for
     * example "%1$d items" with 3 gives "3 items".
     */
    public static String getFormattedString(int resID, Object... formatArgs)
    {
        Resources resources = fetchResources();
        if (null == resources) return null;

        return resources.getString(resID, formatArgs);
    }

    /**
     * On the main thread the runnable runs synchronously before this returns; on any other thread
     * it is queued and this returns at once. Before onCreate it is silently dropped.
     */
    public static void runOnUiThread(Runnable runnable)
    {

        if (mainHandler == null)
            return;

        if (Thread.currentThread() != mainHandler.getLooper().getThread())
        {
            mainHandler.post(runnable);
        }
        else
        {
            runnable.run();
        }
    }

    public static boolean isDebuggable()
    {
        // Tests the FLAG_DEBUGGABLE bit of the application flags. It must be called after
        // onCreate, because the context is used without a null check.
        return 0 != (getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public static boolean isTorletroDirExists()
    {
        // Debug builds always count as having the directory
        if (isDebuggable())
        {
            return true;
        }

        // Keep only the part of the version name before the first space
        String versionName = getVersionName();
        if (TextUtils.isEmpty(versionName))
        {
            // With no version name the check falls back to the torletro directory itself.
            versionName = "";
        }
        else
        {
            // For "2.1 beta" this yields "2.1", giving the path torletro/2.1 on external storage.
            int posSpace = versionName.indexOf(" ");
            if (posSpace >= 0)
            {
                versionName = versionName.substring(0, posSpace);
            }
        }

        // File.exists is true for a file or a directory at this path. With an empty version name
        // the path ends in "/torletro/".
        String torletroFilePath = Environment.getExternalStorageDirectory() + "/torletro/" + versionName;
        if (new File(torletroFilePath).exists())
        {
            return true;
        }

        return false;
    }

    public static void showToast(int id)
    {
        // Resource ids give a short toast; the String overload below gives a long one.
        showToastWithDuration(App.getResourceString(id), Toast.LENGTH_SHORT);
    }

    public static void showToast(final String text)
    {
        showToastWithDuration(text, Toast.LENGTH_LONG);
    }

    /**
     * The text is fixed on the calling thread, but the context is looked up again when the
     * runnable runs, so a missing context skips the toast.
     */
    private static void showToastWithDuration(final String text, final int duration)
    {
        runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final Context c = App.getAppContext();

                        if (null == c) return;

                        Toast toast = Toast.makeText(c, text, duration);

                        // Places the toast at the top of the screen, 200 pixels down from the top
                        // edge, with no horizontal shift.
                        toast.setGravity(Gravity.TOP, 0, 200);

                        toast.show();
                    }
                }
        );
    }

    /**
     * Returns null both before onCreate and when the package lookup throws.
     */
    public static String getVersionName()
    {
        final Context context = App.getAppContext();
        if (context == null)
        {
            return null;
        }

        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Returns 0 both before onCreate and when the package lookup throws.
     */
    public static int getVersionCode()
    {
        final Context context = App.getAppContext();
        if (context == null)
        {
            return 0;
        }

        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }

    public static NetworkManager getFaceDetector()
    {
        // Built from the App instance on the first call, then the same object is returned to all
        // later callers.
        if(faceDetector == null)
            faceDetector = new NetworkManager(instance);
        return faceDetector;
    }

    public static void putActivity(ActivityKey key, Activity activity)
    {
        // A second put with the same key replaces the activity stored earlier.
        activityMap.put(key, activity);
    }

    public static Activity getActivity(ActivityKey key)
    {
        return activityMap.get(key);
    }

    /**
     * Unlike getVersionName, this starts from an empty string and keeps it when the lookup throws.
     * It also uses instance without a null check.
     */
    public static String getAppVersionName(){
        String versionName = "";

        try {
            versionName = instance.getApplicationContext().getPackageManager().getPackageInfo(instance.getApplicationContext().getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

    public static boolean isFaceDetectServiceRunning(){
        if(instance != null){
            ActivityManager am = (ActivityManager)instance.getSystemService(Context.ACTIVITY_SERVICE);
            if(am != null){
                // Integer.MAX_VALUE asks for every running service the platform will report. A
                // match is an exact comparison with the service's fully qualified class name.
                for(ActivityManager.RunningServiceInfo ser: am.getRunningServices(Integer.MAX_VALUE)){
                    if(FaceDetectService.class.getName().equals(ser.service.getClassName()))
                        return true;
                }
            }
        }
        return false;
    }

    public static void startFaceDetectService(){
        if(instance==null)
            return;
        Log.d("FDS", "Start Face detect service.");
        Intent intent = new Intent(instance, FaceDetectService.class);
        // If the service is already running, startService hands it this intent rather than
        // creating a second instance.
        instance.startService(intent);
    }

    public static void stopFaceDetectService(){
        if(instance==null)
            return;
        Log.d("FDS", "Stop Face detect service.");
        Intent intent = new Intent(instance, FaceDetectService.class);
        instance.stopService(intent);
    }

    public static boolean isLandscape(){
        Resources r = fetchResources();
        // Returns false when resources or configuration are missing; portrait and undefined
        // orientations also give false.
        return (r!=null && r.getConfiguration()!=null &&
                Configuration.ORIENTATION_LANDSCAPE == r.getConfiguration().orientation);
    }
}
