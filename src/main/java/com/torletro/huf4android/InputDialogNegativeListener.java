/*
 * Click handler for the input dialog's negative button that forwards the click to the caller's
 * negative DialogInterface listener.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.view.View;

final class InputDialogNegativeListener implements View.OnClickListener {
    final InputDialog.InputDialogParams params;
    final InputDialog dialog;
    
    InputDialogNegativeListener(InputDialog.InputDialogParams params, InputDialog dialog) {
        this.params = params;
        this.dialog = dialog;
    }
    
    /**
     * Reports Dialog.BUTTON_NEGATIVE with the InputDialog itself; it does not dismiss, so closing
     * is left to the listener.
     */
    @Override
    public final void onClick(View v) {
        params.negativeListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
    }
}
