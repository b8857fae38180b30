/*
 * Handles the outcome of a billing purchase flow by updating the manager's preference objects and
 * reporting to the caller's listener. It quits early when the manager's helper has been released.
 * A failed result with response 7, logged as already owned, enables the DTS flag, stops ads and
 * reports failure code 2. Any other failure, or a purchase that fails payload verification,
 * disables the flag and reports code 1.
 */
package com.torletro.spark.billing;

import android.util.Log;

import com.billing.iab.helper.util.IabHelper;
import com.billing.iab.helper.util.IabResult;
import com.billing.iab.helper.util.Purchase;

public final class IapPurchaseCallback implements IabHelper.OnIabPurchaseFinishedListener {
    /**
     * The manager supplies the helper, the preferences and the configured SKU; the listener
     * receives exactly one callback, except when the SKU does not match.
     */
    final InAppPurchaseManager manager;
    final InAppPurchaseManager.PurchaseListener listener;

    public IapPurchaseCallback(InAppPurchaseManager manager, InAppPurchaseManager.PurchaseListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onIabPurchaseFinished(IabResult result,
            Purchase purchase) {
        Log.d(InAppPurchaseManager.TAG, "iaplog Purchase finished: " + result + ", purchase: "
                + purchase);

        // if we were disposed of in the meantime, quit.
        if (manager.helper == null)
            return;

        if (result.isFailure()) {
            Log.d(InAppPurchaseManager.TAG,
                    "iaplog Error purchasing: " + result);

            if (result.response == 7) {
                Log.d(InAppPurchaseManager.TAG,
                        "iaplog Error purchasing: ITEM_ALREADY_OWNED");
                manager.dtsManager.setIsDTSEnable(true);
                manager.wontonConfig.setAdMobIsShown(false);
                listener.onFailure(2);

            }
            else {
                Log.d(InAppPurchaseManager.TAG, "iaplog Error purchasing: error " + result.response);
                manager.dtsManager.setIsDTSEnable(false);
                listener.onFailure(1);
            }

            return;
        }

        // verifyDeveloperPayload rejects a null purchase, so a successful result without a
        // purchase lands here.
        if (!InAppPurchaseManager.verifyDeveloperPayload(purchase)) {
            Log.d(InAppPurchaseManager.TAG,
                    "iaplog Error purchasing. Authenticity verification failed.");
            manager.dtsManager.setIsDTSEnable(false);
            listener.onFailure(1);
            return;
        }

        Log.d(InAppPurchaseManager.TAG, "Purchase successful.");
        String psku = purchase.sku;
        // A successful purchase of a different SKU is only logged, and the listener gets no
        // callback at all.
        if (InAppPurchaseManager.skuId.equals(psku)) {
            // bought the DTS item
            Log.d(InAppPurchaseManager.TAG,
                    "iaplog iaplog Purchase successful sku: " + InAppPurchaseManager.skuId);
            manager.dtsManager.setIsDTSEnable(true);
            manager.wontonConfig.setAdMobIsShown(false);
            listener.onSuccess();

        }
        else {
            Log.d(InAppPurchaseManager.TAG, "iaplog Sku doesn't match: " + psku);
        }
    }
}
