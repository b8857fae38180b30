/*
 * A network information dialog: SingleButtonBuilder collects connection, IP address, MAC address
 * and gateway, formats them into one message and builds a title, message and button layout. The
 * params object records the dialog so SingleButtonClickListener can pass it to the caller's
 * listener. Back always dismisses, and MENU and SEARCH are swallowed.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.powerdvd.PMA140804_01.R;

public final class SingleButtonDialog extends Dialog {
    /**
     * Defaults are empty strings rather than null, so setText always gets a string.
     */
    public static final class SingleButtonParams {
        String title;
        String message;
        String buttonText;
        String footer;
        DialogInterface.OnClickListener buttonListener;
        
        /**
         * Filled in by create() before the click wrapper is attached, so the listener always
         * receives the built dialog.
         */
        SingleButtonDialog dialog;
        
        Context context;
        /**
         * The builder below overwrites title and buttonText with its own fixed values.
         */
        public SingleButtonParams(Context context) {
            this.title = "";
            this.message = "";
            this.buttonText = "";
            this.footer = "";
            this.dialog = null;
            this.context = context;
        }
    }
    
    /**
     * The network information dialog: connection type, IP, MAC and gateway, and a Close button.
     */
    public static final class SingleButtonBuilder {
        final SingleButtonParams params;
        /**
         * Each value starts as "", so an unset field appears as an empty line value instead of
         * "null".
         */
        String connection = "";
        String ipAddress = "";
        String macAddress = "";
        String gateway = "";

        public SingleButtonBuilder(Context context) {
            params = new SingleButtonParams(context);
            params.title = "Network";
            params.buttonText = "Close";
        }

        public final SingleButtonBuilder setConnection(String connection) {
            this.connection = connection;
            return this;
        }

        public final SingleButtonBuilder setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public final SingleButtonBuilder setMacAddress(String macAddress) {
            this.macAddress = macAddress;
            return this;
        }

        public final SingleButtonBuilder setGateway(String gateway) {
            this.gateway = gateway;
            return this;
        }

        public final SingleButtonBuilder setCloseListener(DialogInterface.OnClickListener listener) {
            params.buttonListener = listener;
            return this;
        }

        /**
         * Builds a vertical layout of title, message and button; the button is always shown, and
         * without a close listener it does nothing when clicked.
         */
        public final SingleButtonDialog create() {
            Context context = params.context;
            SingleButtonDialog dialog = new SingleButtonDialog(context);
            params.dialog = dialog;
            params.message = "Connection: " + connection + "\nIP address: " + ipAddress
                    + "\nMAC address: " + macAddress + "\nGateway: " + gateway;
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // 16 dp converted to pixels and truncated, e.g. density 1.5 gives 24 px.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(pad, pad, pad, pad);
            TextView title = new TextView(context);
            title.setText(params.title);
            layout.addView(title);
            TextView message = new TextView(context);
            message.setText(params.message);
            layout.addView(message);
            dialog.button = new Button(context);
            dialog.button.setText(params.buttonText);
            if (params.buttonListener != null) {
                dialog.button.setOnClickListener(new SingleButtonClickListener(params));
            }
            layout.addView(dialog.button);
            dialog.setContentView(layout);
            return dialog;
        }
    }

    Button button;
    
    public SingleButtonDialog(Context context) {
        super(context, R.style.Dialog);
    }
    
    /**
     * Unlike the other dialogs here, back dismisses unconditionally and calls no listener.
     */
    @Override
    public final void onBackPressed() {
        dismiss();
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
