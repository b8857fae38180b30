/*
 * Keeps the input dialog's positive button enabled only while the typed text reaches the minimum
 * length from the shared params.
 */
package com.torletro.huf4android;

import android.text.Editable;
import android.text.TextWatcher;

final class InputDialogTextWatcher implements TextWatcher {
    final InputDialog.InputDialogParams params;
    final InputDialog dialog;
    
    InputDialogTextWatcher(InputDialog.InputDialogParams params, InputDialog dialog) {
        this.params = params;
        this.dialog = dialog;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int arg3) {
    }

    /**
     * Runs on every edit: with minInputLength 3, "ab" disables the button and "abc" enables it; a
     * minimum of 0 or less leaves it always enabled.
     */
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.toString().length() < params.minInputLength) {
            dialog.positiveButton.setEnabled(false);
        }
        else {
            dialog.positiveButton.setEnabled(true);
        }
    }
}
