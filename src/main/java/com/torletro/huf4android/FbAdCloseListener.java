/*
 * Routes a click to TwoButtonDialog.onBackPressed, so the clicked view closes the dialog like the
 * back key, acting only when ownerActivity is set.
 */
package com.torletro.huf4android;

import android.view.View;

public final class FbAdCloseListener implements View.OnClickListener
{
    final TwoButtonDialog.TwoButtonParams params;
    final TwoButtonDialog dialog;
    
    public FbAdCloseListener(TwoButtonDialog.TwoButtonParams params, TwoButtonDialog dialog) {
        this.params = params;
        this.dialog = dialog;
    }
    
    @Override
    public final void onClick(View v) 
    {
        dialog.onBackPressed();
    }
}
