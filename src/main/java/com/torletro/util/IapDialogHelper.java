package com.torletro.util;

import android.content.Intent;
import android.text.TextUtils;

import com.torletro.callback.Callback;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.billing.InAppPurchaseManager;
import com.torletro.widget.DialogController;

/**
 * Provides helper methods to present IAP related dialogs.
 * For every IapDialogHelper instance, dispose() must be called.
 */
public class IapDialogHelper {

    private static final String TAG = "m";

    /**
     * Set to null by dispose(); checkPurchaseStatus and the upgrade listener test for null so they
     * do nothing after disposal.
     */
    InAppPurchaseManager iapManager = null;
    /**
     * Keeps a second price request from starting while one is still outstanding; cleared in both
     * callbacks.
     */
    private boolean busy = false;
    HufHost host = null;

    /**
     * @param host Used as dialog owner and Activity for Google Play
     */
    public IapDialogHelper(HufHost host) {
        iapManager = InAppPurchaseManager.getInstance(host);
        this.host = host;
    }

    /**
     * Calling this twice, or calling handleActivityResult afterwards, dereferences null.
     */
    public final void dispose() {
        iapManager.dispose();
        iapManager = null;
    }

    /**
     * Allows the iap manager to handle some events in current activity
     */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return iapManager.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Presents dialogs to allow users Buying Item
     * Calls host.handleIAPNoAction() and host.handleIAPUpgradeAction when user click correspond button
     * @param errCodeAppend Whether to present the Premium dialog in the free version
     */
    public final void checkPurchaseStatus(final boolean errCodeAppend) {
        // Silently ignores calls after dispose() or while a price query is in flight.
        if (iapManager == null || busy)
            return;
        busy = true;
        iapManager.getPrice(new Callback() {

            /**
             * Gets price and shows DTS dialog always
             */
            @Override
            public final void onComplete(Object data) {
                String priceInfo = (String)data;
                showDtsDialog(IapDialogHelper.this, priceInfo, errCodeAppend);
                busy = false;
            }

            /**
             * Shows the billing unavailable dialog or the DTS dialog
             */
            @Override
            public final void onError(Object err) {

                // We don't append error code if the Billing unavailable message show anyway
                if (3 == (Integer)err) {
                    showBillingUnavailable(IapDialogHelper.this);
                }
                else {
                    showDtsDialog(IapDialogHelper.this, null, errCodeAppend);
                }
                busy = false;
            }
        });
    }

    /**
     * Shows dialogs normally through IapDialogHelper
     */
    static void showDtsDialog(final IapDialogHelper helper, final String description, final boolean errCodeAppend) {
        // Showing a dialog on a finishing activity is skipped; the same check guards
        // showBillingUnavailable.
        if (helper.host.isFinishing())
        {
            return;
        }

        String title;
        String msg;
        // An empty or null price gives an empty suffix; otherwise e.g. "$1.99" becomes " ($1.99)",
        // which is added to the message and the Upgrade button label.
        final String errString = TextUtils.isEmpty(description) ? "" : " (" + description + ")";
        DialogController dc = new DialogController(helper.host);

        // Presents "Premium" dialog
        if (App.getBoolean(R.integer.CONFIG_IS_FREE_VER) && errCodeAppend)
        {
            title = App.getResourceString(R.string.Premium);
            msg = String.format(App.getResourceString(R.string.PurchasePremium), errString);
        }
        else
        {
            title = App.getResourceString(R.string.DTS_Audio);
            msg = App.getBoolean(R.integer.CONFIG_IS_FREE_VER) ?
                    App.getResourceString(R.string.PurchaseDTSInformationFree) :
                    App.getResourceString(R.string.PurchaseDTSInformation);
        }

        dc.showBlockDialog(title, msg, App.getResourceString(R.string.no_thanks),
                new IapNoActionListener(helper, dc),
                App.getResourceString(R.string.Upgrade) + errString,
                new IapUpgradeListener(helper, dc, description, errCodeAppend));
    }

    /**
     * Shows "billing unavailable" dialogs normally through IapDialogHelper
     */
    static void showBillingUnavailable(final IapDialogHelper helper) {
        if (helper.host.isFinishing()) {
            return;
        }
        final DialogController dc;
        final String from = App.getResourceString(R.string.PowerDVD_Android);
        final String msg = App.getFormattedString(R.string.billing_unavailable, from);
        dc = new DialogController(helper.host);
        dc.showBlockDialog(from, msg, App.getResourceString(R.string.Back),
                new IapCheckAccountListener(helper, dc));
    }
}
