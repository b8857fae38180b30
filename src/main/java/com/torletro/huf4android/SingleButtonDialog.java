package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

import com.torletro.powerdvd.PMA140804_01.R;

/**
 * The back key dismisses without calling the button listener.
 */
public final class SingleButtonDialog extends Dialog {
    public static final class SingleButtonParams {
        String title;
        String message;
        String buttonText;
        String footer;
        DialogInterface.OnClickListener buttonListener;
        
        SingleButtonDialog dialog;
        
        Context context;
        public SingleButtonParams(Context context) {
            this.title = "";
            this.message = "";
            this.buttonText = "";
            this.footer = "";
            this.dialog = null;
            this.context = context;
        }
    }
    
    Button button;
    
    public SingleButtonDialog(Context context) {
        super(context, R.style.Dialog);
    }
    
    @Override
    public final void onBackPressed() {
        dismiss();
    }
    
    /**
     * Consumes the first press of MENU or SEARCH.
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
