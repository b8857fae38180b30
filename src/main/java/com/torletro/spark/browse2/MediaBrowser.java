/*
 * Exposes media browsing, thumbnail loading, object edits and share targets to the web UI through
 * JavaScript-callable methods, which answer by calling a named JS function on the host. The media
 * tree and its BrowseClient are static and shared: initDevice() builds them only for the first
 * reference and release() tears them down at the last, with initLock serialising both. browse()
 * and getThumbnails() configure a BrowseTask, submit it to this instance's three-thread pool and
 * register it by ticket; the task calls onBrowseTerminated to unregister, and cancelRequest()
 * looks it up there. Object edits and search each run once on a new thread.
 */
package com.torletro.spark.browse2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.jsbridge.JsBridge;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.MimeTypeNode;
import com.torletro.spark.browse.SearchCriteria;
import com.torletro.spark.albumart.ImageBrowseGroup;
import com.torletro.spark.albumart.LocalMediaManager;
import com.torletro.spark.bucket.BucketCache;
import com.torletro.spark.bucket.MediaObserverRegistry;
import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.spark.icon.AppIconCache;
import com.torletro.util.ReflectiveLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaBrowser implements JsBridge, BrowseListener {
    private static final String TAG = "c";

    private ExecutorService executor;
    /**
     * Static, so every instance uses the one tree built by the first initDevice(); null before
     * that and after the last release(), which callers check before using the provider.
     */
    private static LocalMediaManager mediaLibrary;
    private static BrowseClient mediaProvider;
    private HufHost hufHost;
    /** guards initialization and release */
    private Semaphore initLock;
    /**
     * Counts initDevice() calls not yet matched by release(), across all instances. With two
     * instances the first call sees 1 and builds the tree, and the second sees 2 and only creates
     * its pool.
     */
    private static final AtomicInteger refCount = new AtomicInteger(0);
    /**
     * Tasks keyed by ticket (objectID); a second request with the same ticket replaces the earlier
     * entry, so cancelRequest then reaches only the newer task.
     */
    private HashMap<String, BrowseTask> activeTasks;

    public MediaBrowser(HufHost hufHost) {
        initLock = new Semaphore(1, true);
        this.hufHost = hufHost;
        activeTasks = new HashMap<String, BrowseTask>();

        // Runs from the constructor, so each instance holds one reference until release().
        initDevice();
    }

    public void initDevice() {
        try {
            // Blocks while another instance is initializing or releasing; the fair semaphore
            // serves waiters in arrival order.
            initLock.acquire();
            final HufHost host = this.hufHost;
            final int count = refCount.incrementAndGet();
            Log.d(TAG, "Reference Count = " + count);

            // Only the first reference builds the library node, attaches it under the MimeTypeNode
            // root and wraps the root in a BrowseClient; later references reuse all of it.
            if (count == 1) {
                Log.d(TAG, "Initializing");
                MediaObserverRegistry.init(host.getApplicationContext());
                MimeTypeNode root = MimeTypeNode.getInstance();
                mediaLibrary = new LocalMediaManager(host.getApplicationContext(),                     
                        "id_medialibrary", "Media Library");
                mediaLibrary.attach(host);
                root.addChild(mediaLibrary);
                mediaProvider = new BrowseClient(root);
    
                // Each handler is enabled only while its flag is false. Images have no enable
                // call, so the group is added directly and photoEnabled is set by hand to keep it
                // from being added twice.
                if (!mediaLibrary.musicEnabled) {
                    mediaLibrary.enableMusicHandler("music", "all music",
                            "music album", "music artist", "music playlist");
                }
                if (!mediaLibrary.videoEnabled) {
                    mediaLibrary.enableVideoHandler("video", "all video",
                            "local media");
    
                }
                if (!mediaLibrary.photoEnabled) {
                    ReflectiveLog.logWithLevel("d", LocalMediaManager.TAG, "[enableImageHandler]");
                    mediaLibrary.addChild(new ImageBrowseGroup(mediaLibrary.context,
                            "image", "image", "all images", "local media"));
                    mediaLibrary.photoEnabled = true;
                }
    
                // A failed thumbnail cache start is only logged, and initialization carries on.
                if (!ThumbnailCache.init2(host.getApplicationContext())) {
                    Log.e(TAG, "Failed to initialize thumbnail cache service");
                }
                BucketCache.registerMediaObservers();
            }
            // Each instance gets its own pool, so at most three of its browse or thumbnail tasks
            // run at once and the rest wait in the pool's queue.
            executor = Executors.newFixedThreadPool(3);
            initLock.release();
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
            // a failed start must not leave release() waiting for the lock
            initLock.release();
        }
    }

    @Override
    public void release() {
        final HufHost host = this.hufHost;
        try {
            initLock.acquire();
            // At zero the shared tree, observers and caches are released; any further release
            // drives the count below zero, and it is reset instead of tearing down again.
            final int count = refCount.decrementAndGet();
            Log.d(TAG, "Reference Count = " + count);

            // release browser client and media observers
            if (count == 0) {
                Log.d(TAG, "Uninitializing");
                final MimeTypeNode root = MimeTypeNode.getInstance();
                if (root != null) {
                    root.clear();
                }

                mediaLibrary = null;
                mediaProvider = null;
                MediaObserverRegistry.release();
                ThumbnailCache.release(host);
                BucketCache.invalidateCache();
            }
            else if (count < 0) {
                refCount.set(0); //if unpaired "prepare" and "release" is called, prevent negative.
                Log.v(TAG, "Reference Count is Corrected to 0");
            }

            // stop the browse thread pool
            if (executor != null) {
                // shutdownNow() interrupts running tasks and returns queued ones unrun; this
                // happens for every instance, whatever the count.
                executor.shutdownNow();
                executor = null;
            }
            initLock.release();
        }
        catch (Exception e) {
            Log.e(TAG, "Uninitialization failed", e);
        }
        this.hufHost = null;
    }

    @JavascriptInterface
    public void browse(String query, String startIndex, String count,
            String objectID, String callbackName, String thumbnailCount,
            String mode, String filter) {
        // A parse failure below, such as a non-numeric startIndex, count, thumbnailCount or mode,
        // lands in the catch, so no task is submitted and no callback is sent.
        try {
            BrowseTask browse = new BrowseTask(mediaProvider, hufHost, objectID,
                    callbackName, this);
            browse.query = query;

            // Empty or missing startIndex and count become 0; for example "" and "20" browse from
            // index 0 with count 20.
            if (startIndex != null && startIndex.length() > 0) {
                browse.startIndex = Integer.valueOf(startIndex);
            }
            else {
                browse.startIndex = 0;
            }

            if (count != null && count.length() > 0) {
                browse.count = Integer.valueOf(count);
            }
            else {
                browse.count = 0;
            }

            // thumbnailCount has no default: null or text that is not a number makes setBatchSize
            // throw, and the request is dropped.
            browse.setBatchSize(thumbnailCount);
            if (mode == null) {
                browse.mode = 0;
            }
            else {
                browse.mode = Integer.parseInt(mode);
            }

            // The filter is kept only when it yields a non-empty search value; otherwise the task
            // browses unfiltered.
            final SearchCriteria searchCriteria = new SearchCriteria(filter);
            if (searchCriteria.searchValue != null 
                    && !searchCriteria.searchValue.equals("")) {
                browse.filter = searchCriteria;
            }
            else {
                browse.filter = null;
            }

            executor.execute(browse);
            // Registered under objectID, the same key that cancelRequest and onBrowseTerminated
            // use.
            activeTasks.put(objectID, browse);
        }
        catch (Exception e) {
            Log.e(TAG, "browse failed", e);
        }
    }

    @JavascriptInterface
    public void getThumbnails(String jsonIds, String ticket,
            String callbackName, String batchSize) {
        try {
            BrowseTask browse = new BrowseTask(mediaProvider, hufHost, ticket,
                    callbackName, this);
            browse.idsJson = jsonIds;
            browse.setBatchSize(batchSize);
            // Mode 2 makes the task parse jsonIds on the pool thread and queue a thumbnail request
            // per id instead of calling the provider's browse.
            browse.mode = 2;

            executor.execute(browse);
            activeTasks.put(ticket, browse);
        }
        catch (Exception e) {
            Log.e(TAG, "thumbnail failed", e);
        }
    }

    @JavascriptInterface
    public BrowseResult getMediaItem(String id) {
        BrowseResult res = null;
        if (mediaProvider != null) {

            // Synchronous one-item lookup on the caller's thread: start 0, count 1, empty ticket,
            // the same true flag a task passes when batchSize is 0 or less, and no filter; the
            // result is null until the provider is built.
            res = mediaProvider.browse(id, 0, 1, "", true, null);
        }
        return res;
    }

    @Override
    public void onBrowseTerminated(String ticket) {
        // Called from BrowseTask.finish() on the task's thread once the task is done with its
        // ticket.
        Log.d(TAG, "Thread " + ticket + " is terminated and removed from pool.");
        activeTasks.remove(ticket);
    }

    @JavascriptInterface
    public void cancelRequest(String ticket, String callbackName) {
        // A registered task is cancelled and reports the interruption through its own finish() and
        // callback name; callbackName here is used only when no task is registered.
        BrowseTask task = activeTasks.get(ticket);
        if (task != null) {
            Log.d(TAG, "Cancel " + ticket);
            task.cancel();
        }
        else {
            // active task may have been terminated after this method is called
            // so WebUI have to know whether current task is removed from thread
            // pool or not
            BrowseTask.notifyInterrupted(ticket, hufHost, callbackName);
        }
    }

    @JavascriptInterface
    public void createObject(final String objectID, final String json,
        final String filter, final String callbackName) {
        // The host is captured before the thread starts, so the reply goes to the host held at
        // call time.
        final HufHost host = hufHost;
        new Thread() {
            @Override
            public final void run() {
                BrowseResult result = null;
                try {
                    JSONArray mediaList = new JSONArray(json);
                    if (mediaProvider != null) {
                        // The object id "0" is passed as null; a malformed json array logs and
                        // ends the thread with no callback, and a null result likewise sends
                        // nothing.
                        result = mediaProvider.browseArray("0".equals(objectID) ? null : objectID, mediaList, filter);
                    }
                }
                catch (JSONException e) {
                    Log.e(TAG, "createObject failed", e);
                    return;
                }
                if (result == null) {
                    Log.e(TAG, "Browse Result is null after createObject");
                }
                else {
                    final String[] callbackData = { result.toJson("BROWSE_OK") };
                    Log.d(TAG, "Browse Result for createObject: " + callbackData[0]);
                    host.CallJSFunction(callbackName, callbackData);
                }
            }
        }
        .start();
    }

    @JavascriptInterface
    public void destroyObject(final String objectID, final String json,
        final String filter, final String callbackName) {
        final HufHost host = hufHost;
        new Thread() {
            @Override
            public final void run() {
                BrowseResult result = null;
                try {
                    JSONArray mediaList = new JSONArray(json);
                    if (mediaProvider != null) {
                        // Same flow as createObject, but through browseFiltered.
                        result = mediaProvider.browseFiltered("0".equals(objectID) ? null : objectID, mediaList, filter);
                    }
                }
                catch (JSONException e) {
                    Log.e(TAG, "destroyObject failed", e);
                    return;
                }
                if (result == null) {
                    Log.e(TAG, "Browse Result is null after destroyObject");
                }
                else {
                    final String[] callbackData = { result.toJson("BROWSE_OK") };
                    Log.d(TAG, "Browse Result for destroyObject: " + callbackData[0]);
                    host.CallJSFunction(callbackName, callbackData);
                }
            }
        }
        .start();
    }

    @JavascriptInterface
    public void updateObject(final String objectID, final String jsonData,
            final String filter, final String callbackName) {
        final HufHost host = hufHost;
        new Thread() {
            @Override
            public final void run() {
                BrowseResult result = null;
                if (mediaProvider != null) {
                    // jsonData goes to browseQuery as raw text, unlike the sibling methods, which
                    // first parse it into a JSONArray.
                    result = mediaProvider.browseQuery("0".equals(objectID) ? null : objectID, jsonData, filter);
                }
                if (result == null) {
                    Log.e(TAG, "Browse Result is null after updateObject");
                }
                else {
                    final String[] callbackData = { result.toJson("BROWSE_OK") };
                    Log.d(TAG, "Browse Result for updateObject: " + callbackData[0]);
                    host.CallJSFunction(callbackName, callbackData);
                }
            }
        }
        .start();
    }

    @JavascriptInterface
    public void reorderObject(final String objectID, final String json,
            final String filter, final String callbackName) {
        final HufHost host = hufHost;
        new Thread() {
            @Override
            public final void run() {
                BrowseResult result = null;
                try {
                    JSONArray mediaList = new JSONArray(json);
                    if (mediaProvider != null) {
                        result = mediaProvider.browseAll("0".equals(objectID) ? null : objectID, mediaList, filter);
                    }
                }
                catch (JSONException e) {
                    Log.e(TAG, "reorderObject failed", e);
                    return;
                }
                if (result == null) {
                    Log.e(TAG, "Browse Result is null after reorderObject");
                }
                else {
                    final String[] callbackData = { result.toJson("BROWSE_OK") };
                    Log.d(TAG, "Browse Result for reorderObject: " + callbackData[0]);
                    host.CallJSFunction(callbackName, callbackData);
                }
            }
        }
        .start();
    }

    @JavascriptInterface
    public void search(final String objectID,
       final String searchQuery, final String searchType,
       final String searchValue, final String searchScope,
       final String callbackName) {
        final HufHost host = hufHost;
        new Thread() {
            @Override
            public final void run() {
                BrowseResult result = null;
                if (mediaProvider != null) {
                    // The four search fields go to browsePage unchanged; only the object id gets
                    // the "0"-to-null mapping.
                    result = mediaProvider.browsePage("0".equals(objectID) ? null : objectID, 
                            searchQuery, searchType, searchValue, searchScope);
                }
                if (result == null) {
                    Log.e(TAG, "Browse Result is null after calling search");
                }
                else {
                    final String[] callbackData = { result.toJson("BROWSE_OK") };
                    Log.d(TAG, "Browse Result for destroyObject: " + callbackData[0]);
                    host.CallJSFunction(callbackName, callbackData);
                }
            }
        }
        .start();
    }

    @JavascriptInterface
    public void getSendToList(final String mimeType, final String mediaCount, final String ticket, final String callbackName) {
        final HufHost host = hufHost;
        new Thread() {
            @Override
            public final void run() {
                AppIconCache iconCache = new AppIconCache(host);
                // callback returns array of launchable_target
                // launchable_target = package name + class name + app name +
                // icon url
                final String callbackData[] = new String[1];                
                
                final StringBuilder jsonBuilder = new StringBuilder(1024);
                // Integer.valueOf throws on a non-numeric mediaCount, ending the thread with no
                // callback. A count above 1 selects ACTION_SEND_MULTIPLE, so only apps that accept
                // several items are listed.
                final int mediaCountInt = Integer.valueOf(mediaCount).intValue();
                ReflectiveLog.logDebug(AppIconCache.TAG,
                        "queryIntentActivities mimetype=" + mimeType + " mediaCount=" + mediaCountInt + " ticket=" + ticket);

                final Intent intent = new Intent();
                intent.setType(mimeType);
                if (mediaCountInt > 1) {
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                }
                else {
                    intent.setAction(Intent.ACTION_SEND);
                }
                
                // MATCH_DEFAULT_ONLY keeps activities that accept this implicit intent; the list
                // is then sorted by display label.
                List<ResolveInfo> appList = iconCache.pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                Collections.sort(appList, new ResolveInfo.DisplayNameComparator(iconCache.pm));

                ActivityInfo activity;
                jsonBuilder.append("{\"ticket\":\"").append(ticket).append("\",");
                // The space after '[' is a placeholder: every entry ends with a comma, and the
                // last character is then replaced by "]}", so two apps give "...},{...}]}" and no
                // apps give "[]}".
                jsonBuilder.append("\"launchables\":[ ");
                for (ResolveInfo rInfo : appList) {
                    activity = rInfo.activityInfo;
                    final String label = rInfo.loadLabel(iconCache.pm).toString();
                    jsonBuilder.append("{\"label\":").append(JSONObject.quote(label)).append(",");
                    
                    String strURL = iconCache.getIconFilePath(rInfo, label);
                    jsonBuilder.append("\"icon\":\"").append(strURL).append("\",");
                    jsonBuilder.append("\"packageName\":\"").append(activity.packageName).append("\",");
                    jsonBuilder.append("\"className\":\"").append(activity.name).append("\"},");
                }
                
                jsonBuilder.replace(jsonBuilder.length()-1, jsonBuilder.length(), "]}");
                ReflectiveLog.logDebug(AppIconCache.TAG, jsonBuilder.toString());

                callbackData[0] = jsonBuilder.toString();
                host.CallJSFunction(callbackName, callbackData);
            }
        }.start();
    }
    
    @JavascriptInterface
    public void getShareSysChooser(final String mimeType, final String strURLList) {
        final AppIconCache iconCache = new AppIconCache(hufHost);
        // URLs are separated by ';'. One URL goes as a single EXTRA_STREAM with ACTION_SEND,
        // several as a list with ACTION_SEND_MULTIPLE. An empty string still splits into one
        // element, so get(0) always has an entry.
        final String[] strURL = strURLList.split(";");

        final ArrayList<Uri> assetList = new ArrayList<Uri>(strURL.length);
        for (int i = 0 ; i < strURL.length; i++) {
            ReflectiveLog.logWithLevel("d", AppIconCache.TAG, "startSendToIntent: url=" + strURL[i]);
            assetList.add(Uri.parse(strURL[i]));
        }
        
        final Intent intent = new Intent();
        intent.setType(mimeType);
        if (assetList.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, assetList);
        }
        else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, assetList.get(0));
        }

        // Runs on the calling thread and leaves the choice of target to the system chooser, titled
        // with the Share_to string.
        iconCache.context.startActivity(Intent.createChooser(intent, App.getResourceString(R.string.Share_to)));
    }

    @JavascriptInterface
    public void startSendTo(final String packageName, final String className, final String mimeType, final String strURLList) {
        final AppIconCache iconCache = new AppIconCache(hufHost);
        final String[] strURL = strURLList.split(";");

        final ArrayList<Uri> assetList = new ArrayList<Uri>(strURL.length);
        for (int i = 0 ; i < strURL.length; i++) {
            ReflectiveLog.logWithLevel("d", AppIconCache.TAG, "startSendToIntent: url=" + strURL[i]);
            assetList.add(Uri.parse(strURL[i]));
        }
        
        final Intent intent = new Intent();
        intent.setType(mimeType);
        // The explicit component names the app picked from getSendToList, but it is started only
        // after the check below.
        intent.setClassName(packageName, className);        
        
        if (assetList.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, assetList);
        }
        else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, assetList.get(0));
        }        

        // only launch a target that handles this send action and mime type
        final Intent targetQuery = new Intent(intent.getAction());
        targetQuery.setType(mimeType);
        boolean offered = false;
        // The query repeats only action and type, so it lists every default handler; the requested
        // package and class must appear among them, or nothing is started.
        for (ResolveInfo rInfo : iconCache.pm.queryIntentActivities(targetQuery, PackageManager.MATCH_DEFAULT_ONLY)) {
            final ActivityInfo activity = rInfo.activityInfo;
            if (activity != null && activity.packageName.equals(packageName)
                    && activity.name.equals(className)) {
                offered = true;
                break;
            }
        }
        if (!offered) {
            Log.e(TAG, "startSendTo: no matching send target " + packageName + "/" + className);
            return;
        }

        iconCache.context.startActivity(intent);
    }
}
