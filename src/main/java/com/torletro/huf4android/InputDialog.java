/*
 * A text-entry dialog built in code: InputDialogBuilder gathers settings into an InputDialogParams
 * and create() lays out title, message, a single-line EditText and up to two buttons. The same
 * params object is handed to InputDialogPositiveListener, InputDialogNegativeListener and
 * InputDialogTextWatcher, so they read the caller's listeners and minimum length from it. The
 * watcher keeps the positive button enabled only while the text is long enough. The back key goes
 * through onBackPressed, which can send the typed text to a script callback on the owning activity
 * before dismissing.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.powerdvd.PMA140804_01.R;

public final class InputDialog extends Dialog {
    /**
     * Settings shared by the dialog and its helper listeners; fields left unset keep Java defaults
     * (null strings, 0 ints, null cancelable).
     */
    public static final class InputDialogParams {
        String title;
        String message;
        String hint;
        int inputType;
        /**
         * A boxed Boolean so that "never set" (null) can be told apart; create() treats null as
         * not cancelable.
         */
        Boolean cancelable;
        /**
         * Compared with the current text length on every edit; 0 or less keeps the positive button
         * always enabled.
         */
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

    /**
     * Builds the dialog: title, message, an input field with the given text and length limits, and
     * the two buttons. The positive button is enabled only while the text has at least the
     * minimum length (InputDialogTextWatcher).
     */
    public static final class InputDialogBuilder {
        final InputDialogParams params;
        /**
         * Initial field text; setText stores "" in place of null, so create() never passes null to
         * the EditText.
         */
        String text = "";
        /**
         * Upper bound for a LengthFilter; 0 or less means no limit is installed.
         */
        int maxInputLength;

        public InputDialogBuilder(Context context) {
            params = new InputDialogParams(context);
        }

        public final InputDialogBuilder setTitle(String title) {
            params.title = title;
            return this;
        }

        public final InputDialogBuilder setMessage(String message, boolean cancelable) {
            params.message = message;
            params.cancelable = cancelable;
            return this;
        }

        public final InputDialogBuilder setText(String text, int minInputLength, int maxInputLength) {
            this.text = text == null ? "" : text;
            params.minInputLength = minInputLength;
            this.maxInputLength = maxInputLength;
            return this;
        }

        public final InputDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            params.positiveText = text;
            params.positiveListener = listener;
            return this;
        }

        public final InputDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            params.negativeText = text;
            params.negativeListener = listener;
            return this;
        }

        /**
         * Builds the views in order: optional title and message, the input field, then the button
         * row, and wires the watcher last. Both Button objects are always created, even when left
         * out of the layout, so the watcher and the enable step below can always call
         * positiveButton.
         */
        public final InputDialog create() {
            Context context = params.context;
            InputDialog dialog = new InputDialog(context);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // 16 dp converted to pixels and truncated, e.g. density 2.0 gives 32 px on each side.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(pad, pad, pad, pad);
            if (params.title != null) {
                TextView title = new TextView(context);
                title.setText(params.title);
                layout.addView(title);
            }
            if (params.message != null) {
                TextView message = new TextView(context);
                message.setText(params.message);
                layout.addView(message);
            }
            dialog.inputField = new EditText(context);
            dialog.inputField.setSingleLine(true);
            if (params.hint != null) {
                dialog.inputField.setHint(params.hint);
            }
            // 0 keeps the EditText's own default input type.
            if (params.inputType != 0) {
                dialog.inputField.setInputType(params.inputType);
            }
            if (maxInputLength > 0) {
                // The filter also applies to the setText call below, so an initial text longer
                // than the limit is cut to maxInputLength characters.
                dialog.inputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxInputLength) });
            }
            dialog.inputField.setText(text);
            // Puts the cursor after the last character so typing appends to the initial text.
            dialog.inputField.setSelection(dialog.inputField.getText().length());
            layout.addView(dialog.inputField);

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            dialog.positiveButton = new Button(context);
            dialog.negativeButton = new Button(context);
            // A button without text is left out.
            if (params.positiveText != null) {
                dialog.positiveButton.setText(params.positiveText);
                if (params.positiveListener != null) {
                    // The click wrapper is attached only for a non-null listener, because the
                    // wrapper calls the listener without a null check; a button with text but no
                    // listener is shown but does nothing.
                    dialog.positiveButton.setOnClickListener(new InputDialogPositiveListener(params, dialog));
                }
                buttons.addView(dialog.positiveButton);
            }
            if (params.negativeText != null) {
                dialog.negativeButton.setText(params.negativeText);
                if (params.negativeListener != null) {
                    dialog.negativeButton.setOnClickListener(new InputDialogNegativeListener(params, dialog));
                }
                buttons.addView(dialog.negativeButton);
            }
            layout.addView(buttons);
            // Added after setText, so the initial text does not trigger the watcher; the next line
            // sets the first enabled state by hand.
            dialog.inputField.addTextChangedListener(new InputDialogTextWatcher(params, dialog));
            // Same rule as the watcher, e.g. minInputLength 4 and initial text "ab" start the
            // positive button disabled.
            dialog.positiveButton.setEnabled(dialog.inputField.getText().length() >= params.minInputLength);

            // A null cancelable, when setMessage was never called, counts as false.
            dialog.setCancelable(params.cancelable != null && params.cancelable.booleanValue());
            dialog.setContentView(layout);
            return dialog;
        }
    }
    
    Button positiveButton;
    Button negativeButton;
    EditText inputField;
    /**
     * When true, the back key reports the current text to the script callback before the dialog
     * closes.
     */
    boolean hasCancelCallback;
    /**
     * Back does nothing at all while this is null; when set it is cast to HufHost to reach the
     * script bridge.
     */
    Activity ownerActivity;
    
    public InputDialog(Context context) {
        super(context, R.style.Dialog);
    }
    
    public final String getInputText() {
        return inputField.getText().toString();
    }
    
    /**
     * Replaces the default back handling, which would cancel the dialog; with an owner activity,
     * optionally sends the text as the single argument of "huf.pal.onDlgCancelCallback", then
     * dismisses without calling either button listener.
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
     * Consumes the first press of MENU and SEARCH so they do not reach the dialog's default
     * handling; repeats and all other keys go to the superclass.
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
