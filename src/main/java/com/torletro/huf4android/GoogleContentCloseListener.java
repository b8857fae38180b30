/*
 * Routes a click to OptionDialog.onBackPressed, so the clicked view closes the dialog like the
 * back key, acting only when ownerActivity is set.
 */
package com.torletro.huf4android;

import android.view.View;

public final class GoogleContentCloseListener implements View.OnClickListener
{
    final OptionDialog.DialogParams params;
    final OptionDialog dialog;
    
    public GoogleContentCloseListener(OptionDialog.DialogParams params, OptionDialog dialog) {
        this.params = params;
        this.dialog = dialog;
    }
    
    @Override
    public final void onClick(View v) 
    {
        dialog.onBackPressed();
    }
}
