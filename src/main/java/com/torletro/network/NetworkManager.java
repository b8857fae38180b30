/*
 * Serializes the app's calls to a notice server. Requests wait in a deque and run one at a time on
 * a single-thread executor, and each finished RequestTask calls runNext to start the next one.
 * Every request other than the device-info init waits for a successful init, and runNext runs the
 * init ahead of a pending request if it has not yet succeeded. A successful init stores its
 * response, builds a RevisionState from it and hands that state once to the registered revision
 * callbacks. Static helpers pick the production or test base URL, build endpoint URLs, add common
 * parameters and turn network failures into user-facing messages.
 */
package com.torletro.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.network.observer.NetworkObserver;
import com.torletro.network.request.DeviceInfoTask;
import com.torletro.network.request.ErrorResult;
import com.torletro.network.request.InitResponse;
import com.torletro.network.request.Task;
import com.torletro.util.FileNames;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.PreferenceUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class NetworkManager {
    public static enum ResultStatus {
        OK,
        ERROR
    }

    /**
     * Starts as the configured server URL from resources; setUriDomain can later replace it, and
     * every get...Url method reads it at call time.
     */
    private static String baseUrl = App.getResourceString(R.string.CONFIG_NOTICE_SERVER_URL);
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    public static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/torletro/pmp";
    private static final String testServerConfigFile = storageDir + "/testserver.config";
    private static final String regIdFile = storageDir + "/regid.txt";
    private static boolean enabled = true;

    /**
     * The test server is chosen only by whether the marker file exists, and this is checked afresh
     * on each call.
     */
    public static boolean isTestServer() {
        if (new File(testServerConfigFile).exists()) {
            Log.i(TAG, "test server");
            return true;
        } else {
            Log.i(TAG, "production server");
            return false;
        }
    }

    /**
     * Runs only against the test server; the file holds the registration id, a blank line, then
     * the installation id. Write errors are logged and swallowed, so callers get no signal of
     * failure.
     */
    public static void writeRegFile(String regId, Context context) {
        if (!isTestServer()) {
            return;
        }

        File file = new File(regIdFile);
        // The old file is removed first so createNewFile starts from an empty file; if the parent
        // directory can't be made, nothing is written.
        file.delete();
        File dir = file.getParentFile();
        if (!dir.exists()) {
            if (!dir.mkdirs())
                return;
        }

        BufferedWriter bw = null;
        try {
            file.createNewFile();
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(regId);
            String installationId = PreferenceUtil.getInstallationId(context);
            bw.write(App.LINE_SEPARATOR);
            bw.write(App.LINE_SEPARATOR);
            bw.write(installationId);
        } catch (IOException e) {
            Log.i(TAG, "[createRegFile] exception");
        } finally {
            if (bw != null) {
                try {
                    bw.flush();
                } catch (IOException e) {
                    Log.e(TAG, "[createRegFile] bw.flush() exception");
                }
                try {
                    bw.close();
                } catch (IOException e) {
                    Log.e(TAG, "[createRegFile] bw.close() exception");
                }
            }
        }
    }

    /**
     * Picks between the two given domains by the same marker-file test, overwriting the resource
     * default for all URL getters.
     */
    static public void setUriDomain(String prodDomain, String testDomain) {
        baseUrl = isTestServer() ? testDomain : prodDomain;
        Log.i(TAG, "sUriDomain: " + baseUrl);
    }

    static public String getInitUrl() {
        return baseUrl + "/service/V2/init";
    }

    static public String getStatusUrl() {
        return baseUrl + "/service/V2/getStatus";
    }

    static public String getNoticesUrl() {
        return baseUrl + "/service/V2/getNotices";
    }

    static public String getTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * Appends to the caller's list without checking for existing keys, so calling it twice yields
     * duplicate parameters.
     */
    static public void addCommonParams(List<NameValuePair> params) {
        params.add(new BasicNameValuePair("platform", "Android"));
        params.add(new BasicNameValuePair("product", App.getResourceString(R.string.CONFIG_PRODUCT_NAME)));
        params.add(new BasicNameValuePair("version", App.getResourceString(R.string.CONFIG_PRODUCT_VERSION)));
        params.add(new BasicNameValuePair("versiontype", App.getResourceString(R.string.CONFIG_PRODUCT_VERSION_TYPE)));
        Log.i(TAG, "testing log version type " + App.getResourceString(R.string.CONFIG_PRODUCT_VERSION_TYPE));
    }

    public static interface BadgeListener {
        void onNewBadgeAdded();
    }

    public static interface RevisionStateCallback extends TaskCallback<RevisionState, ErrorResult, Void> {
    }

    private InitResponse initResult;
    private RevisionState revisionState;
    private ArrayList<RevisionStateCallback> revisionStateCallbacks = new ArrayList<>();

    /**
     * IDLE means no request chain is running; BUSY means one is, and it will pick up newly queued
     * work.
     */
    public static final class State {
        public static final int IDLE = 1;
        public static final int BUSY = 2;
        private static final int[] stateValues = new int[] {
                IDLE, BUSY
        };

        protected State() {}
    }

    public NetworkManager(Context context) {
        // Debuggable builds also write the registration file, which still does nothing unless the
        // test-server marker exists.
        if (App.debuggable) {
            writeRegFile(FileNames.getDeviceId(context), context);
        }
        // The init task is built once; its callback records the result and decides retries, so the
        // same DeviceInfoTask object is requeued rather than recreated.
        initTask = new DeviceInfoTask(context, this, new DeviceInfoTask.DeviceCallback() {

            // Three retries after the first failure, so up to four attempts: failures at 3, 2 and
            // 1 requeue and decrement, and a failure at 0 gives up.
            private int retryCount = 3;
            @Override
            public void onError(ErrorResult e) {
                Log.e(TAG, "InitTask error " + e.toString());

                initResult = null;

                // Once retries are exhausted, waiting callbacks are still notified so they are not
                // left pending; initResult has been cleared just above.
                if (retryCount <= 0) {
                    Log.e(TAG, "mInitTask retryCount <= 0");
                    notifyRevisionStateCallbacks();
                    return;
                } else {
                    Log.e(TAG, "InitTask init again: " + retryCount);
                    --retryCount;
                    // addFirst puts the init ahead of any queued request, so it runs next when the
                    // chain continues.
                    requestQueue.addFirst(initTask);
                    // The pause is random.nextInt(1000) + 1000, so 1000 to 1999 ms, and it blocks
                    // whichever thread delivers this error; an interruption only ends the pause
                    // early.
                    try {
                        // After init failed, sleep 1~2 seconds for next init
                        int iSleepTimeInMS = random.nextInt(1000) + 1000;
                        Log.e(TAG, "InitTask sleep:" + String.valueOf(iSleepTimeInMS));
                        Thread.sleep(iSleepTimeInMS);
                    } catch (InterruptedException e1) {
                        Log.e(TAG, "InitTask InterruptedException");
                    }
                }
            }

            @Override
            public void onResult(InitResponse result) {
                Log.i(TAG, "InitTask complete");
                // Order matters: revisionState must exist before callbacks are notified, and
                // clearing initTask afterwards makes requestInit a no-op from then on.
                initResult = result;
                revisionState = new RevisionState(initResult);
                notifyRevisionStateCallbacks();
                initTask = null;
            }

            @Override
            public void onCancel(Void aVoid) {
                Log.e(TAG, "InitTask cancel");
                // A cancelled init also releases waiting callbacks, handing them whatever
                // revisionState holds.
                notifyRevisionStateCallbacks();
            }
        });
    }

    /**
     * make initialization call
     */
    public final void requestInit() {
        // After a successful init, initTask is null, so repeated calls add nothing.
        if (initTask != null) {
            enqueue(initTask);
        }
    }

    /**
     * Add a new request to be executed after initResult call finish.
     *
     * @param request Request to be executed.
     */
    public final synchronized void enqueue(Task request) {
        // Appends at the tail. If a chain is already BUSY it reaches this request through
        // runNextCallback; otherwise this call starts the chain.
        requestQueue.add(request);

        if (state == State.BUSY) {
            Log.i(TAG, "[add] State.BUSY");
        } else {
            state = State.BUSY;
            Log.i(TAG, "[add] runNext");
            runNext();
        }
    }

    /**
     * Called under the manager's lock both from enqueue and from runNextCallback after each task;
     * an empty queue ends the chain by returning to IDLE, which lets the next enqueue restart it.
     */
    private synchronized void runNext() {
        int size = requestQueue.size();

        Log.i(TAG, "[runNext] size: " + String.valueOf(size));

        if (size <= 0) {
            state = State.IDLE;
            return;
        }

        final Task first = requestQueue.remove();

        Log.i(TAG, "[runNext] first: " + first);

        // After a successful init any request runs directly; before it, only the init task itself
        // may run without a prerequisite.
        if (initResult != null) {
            RequestTask requestTask = new RequestTask(first, runNextCallback);
            requestTask.executeOnExecutor(executor);
        } else {
            if (first instanceof DeviceInfoTask) {
                RequestTask requestTask = new RequestTask(first, runNextCallback);
                requestTask.executeOnExecutor(executor);
            } else {
                // If InitTask is started, and not initialized (initResult == null)
                // We can not skip InitResult, should call InitTask. Or error will happen.
                Log.i(TAG, "[runNext] not initialized, run asyncInitTask");
                // The pending request has already been removed from the queue, so this wrapper
                // must either put it back or fail it. Example: with queue [A] and no init yet, the
                // init runs and succeeds, A goes back to the head, and runNext then runs A.
                RequestTask asyncInitTask = new RequestTask(initTask, new RequestTask.Callback() {
                    @Override
                    public void onCancel(Void aVoid) {
                        Log.e(TAG, "[runNext] Not expected code path, asyncInitTask can't be cancelled");
                        runNextCallback.onCancel(aVoid);
                    }

                    @Override
                    public void onError(Exception e) {
                        // An init that throws fails the pending request with an ErrorResult
                        // wrapping the exception, and then the chain moves on.
                        first.onError(new ErrorResult(null, e));
                        runNextCallback.onError(e);
                    }

                    @Override
                    public void onResult(Void aVoid) {
                        // The wrapper succeeding only means execute2 did not throw; initResult
                        // shows whether the init callback actually stored a response.
                        if (initResult != null) {
                            requestQueue.addFirst(first);
                            runNextCallback.onResult(aVoid);
                            return;
                        }
                        Exception e = new Exception("NetworkManager can\'t initialize.");
                        first.onError(new ErrorResult(null, e));
                        runNextCallback.onError(e);
                    }
                });
                asyncInitTask.executeOnExecutor(executor);
            }
        }
    }

    /**
     * One worker thread, so RequestTasks run strictly one after another.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * A deque allows addFirst for retries and requeued requests as well as tail appends.
     */
    private final Deque<Task> requestQueue = new LinkedBlockingDeque<Task>();
    private DeviceInfoTask initTask;

    /**
     * Seeded with the current time and used only for the init retry delay.
     */
    private final Random random = new Random(new Date().getTime());
    /**
     * Read and written only inside synchronized methods, which keeps enqueue and runNext from
     * starting two chains at once.
     */
    private int state = State.IDLE;
    private final ArrayList<BadgeListener> badgeListeners = new ArrayList<BadgeListener>();

    public final NetworkObserver dispatcher = new NetworkObserver(this);
    /**
     * One static client with a fixed user-agent string, shared by every manager instance and
     * returned by getHttpClient.
     */
    private static final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android UserAgent");

    public static AndroidHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Duplicates are ignored, so each listener is notified at most once per notifyBadgeAdded.
     */
    public final synchronized void addBadgeListener(BadgeListener listener) {
        if (!badgeListeners.contains(listener)) {
            badgeListeners.add(listener);
        }
    }

    public final synchronized void removeBadgeListener(BadgeListener listener) {
        if (badgeListeners.contains(listener)) {
            badgeListeners.remove(listener);
        }
    }

    /**
     * Listeners are called on the caller's thread while the manager's lock is held.
     */
    public final synchronized void notifyBadgeAdded() {
        for (BadgeListener listener : badgeListeners) {
            listener.onNewBadgeAdded();
        }
    }

    /**
     * Each registered callback gets the current revisionState, which is null if no init has
     * succeeded. The list is then cleared, so a callback is notified once and must register again
     * for another update.
     */
    private synchronized void notifyRevisionStateCallbacks() {
        Log.i(TAG, "[onGetRevisionState] list size: " + revisionStateCallbacks.size());
        for (RevisionStateCallback callback : revisionStateCallbacks) {
            Log.d(TAG, "[onGetRevisionState] call back GetRevisionStateCallback");
            callback.onResult(revisionState);
        }
        Log.i(TAG, "[onGetRevisionState] list clear");
        revisionStateCallbacks.clear();
    }

    /**
     * Each finished request, whether it succeeds, fails or is cancelled, moves on to the next one.
     */
    private final RequestTask.Callback runNextCallback = new RequestTask.Callback() {
        @Override
        public void onResult(Void aVoid) {
            Log.i(TAG, "runNext");
            runNext();
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "runNext");
            runNext();
        }

        @Override
        public void onCancel(Void aVoid) {
            Log.d(TAG, "cancel");
            runNext();
        }
    };

    final private static String TAG = "NetworkManager";

    /**
     * Falls back to the network-not-available text. Only when the device is connected and the
     * exception is an UnknownHostException does it return the server-not-available text; a null or
     * other exception keeps the fallback.
     */
    static public String getErrorMessage(Exception exception) {
        String message = App.getInstance().getResources().getString(R.string.network_not_available);
        if (!NetworkManager.isNetworkAvailable()) {
            message = App.getInstance().getResources().getString(R.string.network_not_available);
        } else if (exception != null) {
            if (exception instanceof UnknownHostException) {
                message = App.getInstance().getResources().getString(R.string.network_server_not_available);
            }
        }
        return message;
    }

    /**
     * True only when the connectivity service is present, an active network exists and it reports
     * being connected; no active network gives false.
     */
    public static boolean isNetworkAvailable() {
        boolean result = false;
        final Context context = App.getInstance();
        final Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (systemService instanceof ConnectivityManager) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                result = true;
            }
        }

        return result;
    }
}
