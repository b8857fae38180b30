// Stand-in for the in-app billing helper (no store here). Setup succeeds, the inventory holds no
// purchase and no item listing, and a purchase flow always ends unpaid (the store answers
// "user cancelled", no Purchase). Only a test's own call (recordPurchaseForTest, offerSkuForTest)
// puts anything in the inventory.
package com.billing.iab.helper.util;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    private static final String TAG = "IabHelper";
    private static final Map<String, String> testPurchases = new HashMap<String, String>();
    private static final Map<String, String> testSkus = new HashMap<String, String>();

    public boolean setupDone;
    public boolean disposed;
    public boolean subscriptionsSupported;
    public Context context;
    public ServiceConnection serviceConnection;
    public Service service;
    public int requestCode;
    public String purchasingItemType;
    public OnIabPurchaseFinishedListener purchaseListener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean asyncInProgress;
    private String asyncOperation = "";

    public IabHelper(Context context, String base64PublicKey) {
        // The key is ignored, so no purchase signature is ever verified, unlike in the billing
        // helper.
        this.context = context.getApplicationContext();
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** The store's billing service as seen from here: it turns every buy down as cancelled. */
    public static final class Service {
        Service() {
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) throws RemoteException {
            Bundle bundle = new Bundle();
            // The store's service answers OK with a BUY_INTENT for a buyable item; here every
            // request comes back as cancelled.
            bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
            return bundle;
        }
    }

    /** Test hook: the inventory reports the item as owned from now on. */
    public static void recordPurchaseForTest(String sku) {
        synchronized (testPurchases) {
            testPurchases.put(sku, "");
        }
    }

    /** Test hook: the inventory lists the item with this price when it is asked for. */
    public static void offerSkuForTest(String sku, String price) {
        synchronized (testPurchases) {
            testSkus.put(sku, price);
        }
    }

    /** Test hook: forget what the two hooks above recorded. */
    public static void clearForTest() {
        synchronized (testPurchases) {
            testPurchases.clear();
            testSkus.clear();
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        // Nothing is bound: success is posted with subscriptions unsupported, where the helper
        // binds the store's billing service.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) return;
                service = new Service();
                setupDone = true;
                subscriptionsSupported = false;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Built on the calling thread from the test maps alone; the helper queries the store on a
        // worker thread.
        final Inventory inventory = new Inventory();
        synchronized (testPurchases) {
            for (String sku : testPurchases.keySet()) {
                inventory.purchaseMap.put(sku, new Purchase(sku, testPurchases.get(sku)));
            }
            if (moreSkus != null) {
                for (String sku : moreSkus) {
                    if (testSkus.containsKey(sku)) inventory.skuMap.put(sku, new SkuDetails(sku, testSkus.get(sku)));
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (!disposed && listener != null) {
                    listener.onQueryInventoryFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    /** The purchase activity's answer: whatever it holds, the flow ends cancelled, unpaid. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are never read, so even a paid answer ends as -1005 with no
        // Purchase, unlike in the helper.
        if (requestCode != this.requestCode) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        flagEndAsync();
        logDebug("Purchase ended without payment.");
        if (purchaseListener != null) {
            purchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }

    public void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public synchronized void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    public int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Integer) return (Integer) code;
        if (code instanceof Long) return (int) ((Long) code).longValue();
        throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case 3: return "3:Billing Unavailable";
            case 7: return "7:Item Already Owned";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            // Codes 2, 4, 5, 6, 8 and most helper codes land here, though the billing helper names
            // each.
            default: return code + ":Unknown";
        }
    }

    public void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public void logError(String msg) {
        Log.e(TAG, "In-app billing error: " + msg);
    }
}
