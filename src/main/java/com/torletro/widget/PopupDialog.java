/*
 * Builds and runs a styled popup dialog inflated from dialog_popup. DialogBuilder collects the
 * title and message and inflates the layout in build(). Buttons can only be added after that,
 * because both add methods place them into the inflated layoutButtons row. On a back press the
 * dialog sends any typed text to the script cancel callback, notifies an optional CancelListener
 * and dismisses itself. It also swallows the first press of the search and menu keys.
 */
package com.torletro.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;

/**
 * Popup dialog built from the dialog_popup layout.
 */
public final class PopupDialog extends Dialog {

	public static final class DialogBuilder {

        public String title;
		private String message;
		private String messageLink;
		private Boolean messageRed;

		/**
		 * Stores the message text, which build() applies; when isMessageRed is true, the text is
		 * drawn red.
		 */
		public final DialogBuilder setMessage(String message, Boolean isMessageRed) {
			this.message = message;
			this.messageRed = isMessageRed;
			return this;
		}

		/**
		 * hasMargins picks a weighted button with side margins; otherwise the button is appended
		 * as is.
		 */
		public final DialogBuilder addButton(View btn, boolean hasMargins) {
			if (hasMargins) {
				return addButtonWithMargins(btn);
			} else {
				return appendButton(btn);
			}
		}

		/**
		 * build() must run first, because the row is looked up in the inflated content view.
		 */
		public final DialogBuilder appendButton(View btn) {
			LinearLayout buttonLayout = (LinearLayout) contentView.findViewById(R.id.layoutButtons);
			buttonLayout.addView(btn);
			return this;
		}

		/**
		 * Weight 1 makes the buttons share the row width equally. The row's left padding is used
		 * as both side margins; for example, 12 px of padding gives 12 px on each side.
		 */
		public final DialogBuilder addButtonWithMargins(View btn) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			int m = ((LinearLayout) contentView.findViewById(R.id.layoutButtons)).getPaddingLeft();
			params.setMargins(m, 0, m, 0);
			((LinearLayout) contentView.findViewById(R.id.layoutButtons)).addView(btn, params);
			return this;
		}

        /**
         * @param host activity that hosts the dialog
         * @return dialog instance, or null if host is null
         */
		public final PopupDialog build(HufHost host) {

            if (host == null)
                return null;

            LayoutInflater inflate = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            PopupDialog dlg = new PopupDialog(host);

            // The inflated view is kept in the builder so that buttons added after build() land in
            // this dialog.
            contentView = inflate.inflate(R.layout.dialog_popup, null);

            dlg.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                               ViewGroup.LayoutParams.WRAP_CONTENT));

            dlg.setContentView(contentView);

            if (title != null) {
                TextView txtTitle = (TextView) contentView.findViewById(
                        R.id.title);
                txtTitle.setText(title);
            }

            if (message != null) {
                TextView txtMessage = (TextView) contentView.findViewById(
                                      R.id.message);
                txtMessage.setText(message);

                if (messageRed)
                    txtMessage.setTextColor(Color.RED);
            }

            if (messageLink != null) {
                TextView txtMessage = (TextView) contentView.findViewById(R.id.messageLink);
                // LinkMovementMethod makes the links in the HTML text clickable.
                txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
                txtMessage.setText(Html.fromHtml(messageLink));
            }

            return dlg;
        }

        private View contentView = null;
    }

    interface CancelListener {
        void onCancel();
    }

    /**
     * Optional; called on a back press after the script callback and before dismissal.
     */
    PopupDialog.CancelListener cancelListener;

    private HufHost host;
    private boolean hasEditText;

    public PopupDialog(HufHost host) {
        super(host, R.style.Dialog);
        this.host = host;
    }

    /**
     * With edit fields present, their texts are joined in child order, so "ab" and "cd" give
     * "abcd". The result is sent as the single argument of huf.pal.onDlgCancelCallback, then the
     * cancel listener runs and the dialog is dismissed.
     */
    @Override
    public final void onBackPressed() {

        if (hasEditText) {
            String inputTxt = "";
            LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutEditText);
            int editTextCount = ll.getChildCount();

            for (int i = 0; i < editTextCount; i++) {
                // Every child of linearLayoutEditText must be an EditText, or this cast fails.
                EditText editText = (EditText) ll.getChildAt(i);
                inputTxt += editText.getEditableText().toString();
            }
            String[] parameters = { inputTxt };
            HufHost.callJSFunction(host, "huf.pal.onDlgCancelCallback", parameters);
        }

        if (cancelListener != null)
            cancelListener.onCancel();

        dismiss();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consume the first SEARCH or MENU key press
        if ( keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU )
        {
            // Only the first press is consumed; repeats of a held key go to the default handling.
            if (event.getRepeatCount() == 0) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
