package com.torletro.huf4android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.torletro.powerdvd.PMA140804_01.R;

public final class InputDialog extends Dialog {
    public static final class InputDialogParams {
        String title;
        String message;
        String hint;
        int inputType;
        Boolean cancelable;
        int minInputLength;
        String positiveText;
        String negativeText;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        Context context;
        
        public InputDialogParams(Context context) {
            this.context = context;
        }
    }
    
    Button positiveButton;
    Button negativeButton;
    EditText inputField;
    boolean hasCancelCallback;
    Activity ownerActivity;
    
    public InputDialog(Context context) {
        super(context, R.style.Dialog);
    }
    
    public final String getInputText() {
        return inputField.getText().toString();
    }
    
    /**
     * Does nothing unless ownerActivity is set. The owner must be a HufHost when hasCancelCallback
     * is true. The current text is passed to the cancel callback.
     */
    @Override
    public final void onBackPressed() {
        if (ownerActivity != null) {
            if (hasCancelCallback) {
                String[] p1 = new String[1];
                p1[0] = getInputText();
                
                ((HufHost)ownerActivity).CallJSFunction("huf.pal.onDlgCancelCallback", p1);
            }
            dismiss();
        }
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
