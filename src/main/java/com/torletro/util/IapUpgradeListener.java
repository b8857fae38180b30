/*
 * Handles the upgrade button of the purchase dialog by starting a Google Play in-app billing
 * purchase of the manager's sku. The click hides the dialog and builds a listener that maps the
 * purchase outcome onto host actions or follow-up dialogs. It then runs the purchase launch inline
 * on the manager's billing helper, and reports launch failures to that listener through
 * IapPurchaseCallback.
 */
package com.torletro.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.billing.InAppPurchaseManager;
import com.torletro.spark.billing.IapPurchaseCallback;
import com.torletro.widget.DialogController;
import com.billing.iab.helper.util.IabHelper;
import com.billing.iab.helper.util.IabResult;

final class IapUpgradeListener implements View.OnClickListener {
    // Upgrade
    @Override
    public final void onClick(View v) {
        // A disposed IapDialogHelper has a null manager; the click is then ignored and the dialog
        // stays on screen.
        if (helper.iapManager == null)
            return;
        dialog.hideDialog();
        InAppPurchaseManager manager = helper.iapManager;
        Activity activity = helper.host;

        // Define callback of iap
        InAppPurchaseManager.PurchaseListener callback = new InAppPurchaseManager.PurchaseListener() {

            @Override
            public final void onSuccess() {
                // Do pro version action, ex: Enable pro version feature
                helper.host.handleIAPUpgradeAction();
            }

            // Code 3 shows the billing-unavailable dialog. Code 2 is treated as already owned, so
            // it shows the purchased notice through the same dialog controller and still grants
            // the upgrade. Any other code re-opens the purchase dialog with the same description
            // and flag so the user can retry.
            @Override
            public final void onFailure(int responseCode) {
                if (3 == responseCode) {
                    IapDialogHelper.showBillingUnavailable(helper);
                }
                else if (2 == responseCode) {
                    dialog.showBlockDialog(R.string.item_purchased);
                    // Do pro version action, ex: Enable pro version feature
                    helper.host.handleIAPUpgradeAction();
                }
                else {
                    // Show info dialog again
                    IapDialogHelper.showDtsDialog(helper, errString, errCodeAppend);
                }
            }
        };
        // When setup produced no billing helper and recorded error 3, no purchase is attempted:
        // the failure path shows the unavailable dialog and the manager's purchase state is ended.
        if (manager.helper == null && 3 == manager.setupError) {
            callback.onFailure(3);
            manager.endPurchase();
            return;
        }
        try {
            IabHelper billingHelper = manager.helper;
            String sku = InAppPurchaseManager.skuId;
            IabHelper.OnIabPurchaseFinishedListener finishedListener = new IapPurchaseCallback(manager, callback);
            billingHelper.checkNotDisposed();
            billingHelper.checkSetupDone("launchPurchaseFlow");
            // Each handled failure below calls flagEndAsync before notifying the listener, which
            // releases the async flag set here.
            billingHelper.flagStartAsync("launchPurchaseFlow");
            if ("inapp".equals("subs") && !billingHelper.subscriptionsSupported) {
                IabResult result = new IabResult(-1009, "Subscriptions are not available.");
                billingHelper.flagEndAsync();
                finishedListener.onIabPurchaseFinished(result, null);
                return;
            }
            try {
                billingHelper.logDebug("Constructing buy intent for " + sku + ", item type: inapp");
                // Requests a buy intent with billing API version 3, item type inapp and an empty
                // developer payload; a response code of 0 in the bundle means the intent can be
                // launched.
                Bundle buyIntentBundle = billingHelper.service.getBuyIntent(3, billingHelper.context.getPackageName(), sku, "inapp", "");
                int response = billingHelper.getResponseCodeFromBundle(buyIntentBundle);
                if (response != 0) {
                    billingHelper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
                    billingHelper.flagEndAsync();
                    finishedListener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                    return;
                }
                PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                billingHelper.logDebug("Launching buy intent for " + sku + ". Request code: 10001");
                // Request code, listener and item type are stored on the billing helper before
                // launching. The same code 10001 is passed to startIntentSenderForResult, so the
                // Play result comes back to the activity under that code.
                billingHelper.requestCode = 10001;
                billingHelper.purchaseListener = finishedListener;
                billingHelper.purchasingItemType = "inapp";
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // Launch failures are reported as -1004 when the intent could not be sent and
                // -1001 when the billing service call failed remotely.
                billingHelper.logError("SendIntentException while launching purchase flow for sku ".concat(String.valueOf(sku)));
                e.printStackTrace();
                billingHelper.flagEndAsync();
                finishedListener.onIabPurchaseFinished(new IabResult(-1004, "Failed to send intent."), null);
            } catch (RemoteException e) {
                billingHelper.logError("RemoteException while launching purchase flow for sku ".concat(String.valueOf(sku)));
                e.printStackTrace();
                billingHelper.flagEndAsync();
                finishedListener.onIabPurchaseFinished(new IabResult(-1001, "Remote exception while starting purchase flow"), null);
            }
        } catch (Exception e) {
            // Any other exception, for example one from the setup checks or from a null billing
            // helper when setupError is not 3, is only logged and no listener callback runs.
            Log.d(InAppPurchaseManager.TAG, "iaplog Purchase Exception: e = ".concat(String.valueOf(e)));
        }
    }

    /**
     * errString receives the raw price description, not the bracketed text, and is handed back to
     * showDtsDialog on failure, which adds the brackets again.
     */
    IapUpgradeListener(IapDialogHelper helper, DialogController dialog, String errString,
            boolean errCodeAppend) {
        this.helper = helper;
        this.dialog = dialog;
        this.errString = errString;
        this.errCodeAppend = errCodeAppend;
    }

    final IapDialogHelper helper;
    final DialogController dialog;
    final String errString;
    final boolean errCodeAppend;
}
