/*
 * Click handler for the billing-unavailable dialog's button: it hides the dialog it was built
 * with, then asks the helper's host to run its account-check action.
 */
package com.torletro.util;

import android.view.View;

import com.torletro.widget.DialogController;

final class IapCheckAccountListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        dialog.hideDialog();
        helper.host.handleIAPCheckGoogleAccountAction();
    }

    IapCheckAccountListener(IapDialogHelper helper, DialogController dialog) {
        this.helper = helper;
        this.dialog = dialog;
    }

    final IapDialogHelper helper;
    final DialogController dialog;
}
