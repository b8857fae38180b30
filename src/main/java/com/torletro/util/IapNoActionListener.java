/*
 * Click handler for the decline button of the purchase dialog: it hides that dialog first, then
 * tells the helper's host the user took no action.
 */
package com.torletro.util;

import android.view.View;

import com.torletro.widget.DialogController;

final class IapNoActionListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        dialog.hideDialog();
        helper.host.handleIAPNoAction();
    }

    IapNoActionListener(IapDialogHelper helper, DialogController dialog) {
        this.helper = helper;
        this.dialog = dialog;
    }

    final IapDialogHelper helper;
    final DialogController dialog;
}
