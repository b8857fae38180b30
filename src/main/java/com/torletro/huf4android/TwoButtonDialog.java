/*
 * A themed dialog whose cancel and back paths both report BUTTON_NEGATIVE to a listener held in
 * TwoButtonParams. Back acts only once ownerActivity is set, and the MENU and SEARCH keys are
 * swallowed.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.torletro.powerdvd.PMA140804_01.R;

public final class TwoButtonDialog extends Dialog
{
    public static final class TwoButtonParams
    {
        public com.facebook.ads.AdChoicesView adView;
        /**
         * Must be set before cancel() or a handled back press, since both call it without a null
         * check.
         */
        public DialogInterface.OnClickListener negativeListener;
        public Context context;
        
        public TwoButtonParams(Context context) {
            this.context = context;
        }
    }
    
    private TwoButtonParams params;    
    public boolean autoDismiss;
    /**
     * Back is ignored while this is null.
     */
    public Activity ownerActivity;
    
    public TwoButtonDialog(Context context, TwoButtonParams params) 
    {
        super(context, R.style.Dialog);
        
        this.params = params;
    }
    
    /**
     * Any cancel, e.g. from the platform, first reports BUTTON_NEGATIVE to the listener and then
     * runs the normal cancel.
     */
    @Override
    public final void cancel()
    {
        params.negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                
        super.cancel();
    }

    /**
     * Replaces the default back handling, which would call cancel(); dismiss() does not go through
     * cancel(), so the listener runs once per back press.
     */
    @Override
    public final void onBackPressed() 
    {
        if (this.ownerActivity != null)
        {
            params.negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            dismiss();
        }
    }
    
    /**
     * Consumes the first press of MENU and SEARCH; repeats and other keys go to the superclass.
     */
    @Override
    public final boolean onKeyDown (int keyCode, KeyEvent event) 
    {
        if ((keyCode == KeyEvent.KEYCODE_MENU ||
             keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0)
        {
            return true;
        }
             
        return super.onKeyDown(keyCode, event);
    }
}
