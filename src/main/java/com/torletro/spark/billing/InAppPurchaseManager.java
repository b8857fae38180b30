/*
 * Owns the billing helper for one in-app item and keeps the DTS flag and ad setting in the
 * preferences in line with what the store reports. A reference-counted singleton is shared by
 * callers: each getInstance increments the count, and dispose tears the helper down only when the
 * count reaches zero. Construction reads the SKU from preferences and starts setup; a successful
 * setup queries the inventory, and its listener sets the DTS flag. getPrice asks for the SKU's
 * details and returns the price string through a callback. When setup fails, helper becomes null,
 * and every method treats that as "not available".
 */
package com.torletro.spark.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.billing.iab.helper.util.IabHelper;
import com.billing.iab.helper.util.IabResult;
import com.billing.iab.helper.util.Inventory;
import com.billing.iab.helper.util.Purchase;
import com.billing.iab.helper.util.SkuDetails;
import com.torletro.callback.Callback;
import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.VideoPositionPreferences;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class InAppPurchaseManager {

	// Debug tag, for logging
	public static final String TAG = "a";
	/**
	 * Static, and overwritten from preferences each time a new instance is constructed.
	 */
	public static String skuId = "";
	private static InAppPurchaseManager instance = null;

	// The helper object
	public IabHelper helper = null;
	VideoPositionPreferences dtsManager = null;
	AppPreferences wontonConfig = null;
	// Error code recorded when billing setup fails
	public int setupError = 0;

	/**
	 * Counts outstanding getInstance calls. Example: two getInstance calls raise it to 2; the
	 * first dispose drops it to 1 and returns, and the second reaches 0 and releases the helper.
	 */
	private static AtomicInteger refCount = new AtomicInteger(0);

	private InAppPurchaseManager(Activity activity) {
		dtsManager = VideoPositionPreferences.getInstance(activity);
		wontonConfig = AppPreferences.getInstance(activity);
		skuId = wontonConfig.getIAPID();

		Log.i(TAG, "mSKU_IAP_ID is " + skuId);

		setupBilling();
	}

	public interface PurchaseListener {
		public abstract void onFailure(int errorCode);

		public abstract void onSuccess();
	}

	public synchronized static InAppPurchaseManager getInstance(
	        Activity activity) {
		if (instance == null) {
			instance = new InAppPurchaseManager(activity);
		}
		refCount.incrementAndGet();
		return instance;
	}

	public final void setupBilling() {
		// The public key is kept XOR-masked in a string resource and is unmasked with XorCodec
		// before being handed to the helper.
		String base64EncodedPublicKey = XorCodec.decodeXor(
		        App.getResourceString(R.string.KEY_IN_APP_PURCHASE),
		        "RDMDpresent");

		// Create the helper, passing it our context and the public key
		helper = new IabHelper(App.getAppContext(),
		        base64EncodedPublicKey);

		if (helper == null)
			return;

		// Start setup; the listener is called once setup completes.
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG,
					        "Setup finished with problem. result = " + result);

					int responseCode = result.response;
					// Responses 3 and 5 are both recorded as setupError 3; other failures leave
					// setupError unchanged.
					if (3 == responseCode
					        || 5 == responseCode) {
						setupError = 3;
					}

					// Clearing the helper sends later calls down their no-helper paths; for
					// example, getPrice then reports 3 and starts setup again.
					helper = null;
					return;
				}

				// Have we been disposed of in the meantime? If so,
				// quit.
				if (helper == null)
					return;

				Log.d(TAG, "Setup successful. Querying inventory.");
				try {
					helper.queryInventoryAsync(
					        null,
					        inventoryListener);
				}
				catch (IllegalStateException e) {
					// Something went wrong.
					Log.d(TAG, "iaplog queryInventory Exception: e = " + e);
				}
			}
		});
	}

	/**
	 * Ends the purchase flow in progress on the billing helper, if there is one.
	 */
	public final void endPurchase() {
		if (helper != null) {
			helper.flagEndAsync();
		}
	}

	public final synchronized void dispose() {
        int r = refCount.decrementAndGet();
        if(r > 0) return;
        else if(r < 0) {
            Log.w(TAG, "Warning, reference count is less than zero.");
            refCount.set(0);
        }

		// Unbinds the service and clears the helper's fields directly, so its context, connection
		// and listener are no longer referenced.
		if (helper != null) {
			// Release the helper's service binding and listeners
			IabHelper billingHelper = helper;
			billingHelper.logDebug("Disposing.");
			billingHelper.setupDone = false;
			if (billingHelper.serviceConnection != null) {
				billingHelper.logDebug("Unbinding from service.");
				if (billingHelper.context != null) {
					billingHelper.context.unbindService(billingHelper.serviceConnection);
				}
			}
			billingHelper.disposed = true;
			billingHelper.context = null;
			billingHelper.serviceConnection = null;
			billingHelper.service = null;
			billingHelper.purchaseListener = null;
			helper = null;
		}

		dtsManager = null;

		// The next getInstance builds a fresh manager and runs setup again.
		instance = null;
	}

	public final boolean handleActivityResult(int requestCode, int resultCode,
	        Intent data) {
		// Returns false when there is no helper or when the helper throws IllegalStateException.
		boolean result = false;
		try {
			if (helper != null) {
				result = helper.handleActivityResult(requestCode, resultCode, data);
			}
		}
		catch (IllegalStateException ex) {
			result = false;
		}
		return result;
	}

	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
		        Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (helper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "iaplog Query inventory was successful.");
			// Do we own the DTS item?
			String sku = skuId;
			// Only the purchase for the configured SKU matters; other owned items are ignored.
			Purchase premiumPurchase = inventory.purchaseMap.get(sku);

			// When in-app DTS is disabled in resources, this is not a bundle build and preferences
			// do not enable it, the DTS flag is left as it was.
			if (App.getInteger(R.integer.CONFIG_ENABLE_DTS_IN_APP_PURCHASE) == 0
			        && !App.getBoolean(R.integer.CONFIG_IS_BUNDLE_VER)
			        && !wontonConfig.isEnableDTSIAP()) {// not bundle ver
				Log.d(TAG, "iaplog DTS purchase is disabled.");
				return;
			}

			if (premiumPurchase != null
			        && verifyDeveloperPayload(premiumPurchase)) {
				Log.d(TAG, "iaplog DTS was purchased");

				dtsManager.setIsDTSEnable(true);
				wontonConfig.setAdMobIsShown(false);

			}
			else {
				Log.d(TAG, "iaplog DTS wasn't purchased");

				dtsManager.setIsDTSEnable(false);
			}
		}
	};

	/** Verifies the developer payload of a purchase. */
	static boolean verifyDeveloperPayload(Purchase p) {
		if (p == null)
			return false;

		String payload = p.developerPayload;
		Log.d(TAG, "[verifyDeveloperPayload] payload = " + payload);
		// The payload is only logged; any non-null purchase is accepted.

		return true;
	}

	/**
	 * Queries the price of the in-app item and passes it to the callback.
	 */
	public void getPrice(final Callback<String, Integer> callback) {
		// With no helper, failure code 3 is reported at once and setup is restarted, so the caller
		// has to ask again later.
		if (helper == null) {
			callback.onFailure(3);
			setupBilling();
			return;
		}
		final ArrayList<String> skuList = new ArrayList<String>();
		String sku = skuId;
		skuList.add(sku);
		try {
			helper.queryInventoryAsync(skuList,
			        new IabHelper.QueryInventoryFinishedListener() {
				        @Override
				        public void onQueryInventoryFinished(IabResult result,
				                Inventory inventory) {
					        if (result.isFailure()) {
						        Log.e(TAG,
						                "Cannot get prices: " + result.message);
						        callback.onError(1);
						        return;
					        }
					        String sku = skuId;
					        // A successful query that has no details for the SKU is reported with
					        // the same error code 1 as a failed query.
					        SkuDetails skuDetails = inventory.skuMap.get(sku);
					        if (skuDetails == null) {
						        Log.e(TAG, "Cannot get prices: no sku");
						        callback.onError(1);
						        return;
					        }
					        callback.onResult(skuDetails.price);
				        }
			        });
		}
		catch (IllegalStateException e) {
			callback.onError(1);
		}
	}
}
