/*
 * Forwards the single-button dialog's button click to the caller's listener as BUTTON_POSITIVE,
 * passing the dialog stored in params.dialog.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.view.View;

final class SingleButtonClickListener implements View.OnClickListener {
    final SingleButtonDialog.SingleButtonParams params;
    
    SingleButtonClickListener(SingleButtonDialog.SingleButtonParams params) {
        this.params = params;
    }
    
    @Override
    public final void onClick(View v) {
        params.buttonListener.onClick(params.dialog, Dialog.BUTTON_POSITIVE);
    }
}
