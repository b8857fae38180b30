/*
 * Click handler for the input dialog's positive button that forwards the click to the caller's
 * positive DialogInterface listener.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.view.View;

final class InputDialogPositiveListener implements View.OnClickListener {
    final InputDialog.InputDialogParams params;
    final InputDialog dialog;
    
    InputDialogPositiveListener(InputDialog.InputDialogParams params, InputDialog dialog) {
        this.params = params;
        this.dialog = dialog;
    }
    
    /**
     * Reports Dialog.BUTTON_POSITIVE with the InputDialog itself; it does not dismiss, so closing
     * is left to the listener.
     */
    @Override
    public final void onClick(View v) {
        params.positiveListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
    }
}
