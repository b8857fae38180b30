/*
 * Builds a modal dialog for entering an activation code split across a row of EditText fields,
 * with confirm and cancel buttons and up to two link lines. Builder.create inflates the layout and
 * routes each button click to the caller's listener, passing the dialog as the source. It also
 * chains the fields: typing advances focus to the next field, deleting in an empty field steps
 * back, and the positive button stays disabled until every field has text. The builder's
 * suppressFocusMove flag is shared by all the fields' listeners so that the delete which empties a
 * field does not also move focus.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.powerdvd.PMA140804_01.R;

public final class ActivateDialog extends Dialog {
	
	private Button positiveButton;
	private Button negativeButton;
	
	public ActivateDialog(Context context) {
		super(context, R.style.Dialog);
	}
	
	@Override
    public final void onBackPressed() {
        dismiss();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and search are consumed on their first key-down (repeat count 0). Repeats fall
        // through the switch to default and reach the superclass like any other key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                if (event.getRepeatCount() == 0) {
                    return true;
                }
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Caller settings are collected in fields and read only once, while create wires the views, so
	 * they must all be set before create is called.
	 */
	public static final class Builder {
		private Context context;
		public String message;
		/**
		 * Read only when message is non-null. True paints the message text opaque red
		 * (0xffff0000).
		 */
		public Boolean highlightMessage;
		public DialogInterface.OnClickListener positiveListener;
		public DialogInterface.OnClickListener negativeListener;

		/**
		 * Set when a text change leaves a field empty, and cleared by the next DEL key event,
		 * which it consumes without moving focus.
		 */
		boolean suppressFocusMove = false;
		
		public Builder(Context context) {
			this.context = context;
		}

		public final ActivateDialog create() {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ActivateDialog dialog = new ActivateDialog(context);
			final View layout = layoutInflater.inflate(R.layout.activatedialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); 
			dialog.setContentView(layout);

			dialog.positiveButton = (Button) layout.findViewById(R.id.positiveButton);
			// Without a listener the button gets no click handler at all, so a click does nothing
			// and the dialog stays open.
			if(positiveListener!=null) {
				dialog.positiveButton.setOnClickListener(new View.OnClickListener(){
	                public void onClick(View v) {
	                	positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	                }											
				});
			}
			dialog.negativeButton = (Button) layout.findViewById(R.id.negativeButton);
			if(negativeListener!=null) {
				dialog.negativeButton.setOnClickListener(new View.OnClickListener(){
	                public void onClick(View v) {
	                	negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	                }											
				});
			}
			if(message!=null) {
				((TextView) layout.findViewById(R.id.message)).setText(message);
				if(highlightMessage) ((TextView) layout.findViewById(R.id.message)).setTextColor(0xffff0000);
			}
			// Both link views are optional in the layout. Each one that is present gets an HTML
			// anchor built from string resources, and LinkMovementMethod makes the anchor
			// clickable.
			TextView messageLink = (TextView) layout.findViewById(R.id.messageLink);
			if(messageLink != null) {
				messageLink.setMovementMethod(LinkMovementMethod.getInstance());
				messageLink.setText(Html.fromHtml("<a href=\"" + context.getString(R.string.activation_link) + "\">" + context.getString(R.string.How_do_I_activate_PowerDVD_Mobile_) + "</a>"));
			}
			TextView messageLink1 = (TextView) layout.findViewById(R.id.messageLink1);
			if(messageLink1 != null) {
				messageLink1.setMovementMethod(LinkMovementMethod.getInstance());
				messageLink1.setText(Html.fromHtml("<a href=\"" +
					context.getString(R.string.learning_link) +
					"\">" +
					context.getString(R.string.Learn_more_about_PowerDVD_Ultra_PC_Version) +
					"</a>")
				);
			}

			final LinearLayout editTextContainer = ((LinearLayout) layout.findViewById(R.id.linearLayoutEditText));
			
			// Every child of the container is cast to EditText. The ids 10000000 + i give field i
			// neighbours at id ± 1: field 2 has id 10000002 and reaches field 1 at 10000001 and
			// field 3 at 10000003.
			for(int i = 0, c = editTextContainer.getChildCount(); i < c; i++) {
				final EditText editText = (EditText) editTextContainer.getChildAt(i);
				editText.setId(10000000 + i);
				final int index = i;
				// The key action is not checked, so this runs for DEL key-down and key-up alike.
				// Example: field 2 holds one digit. On key-down the field still has text, so this
				// returns false and the EditText deletes the digit; onTextChanged then sets
				// suppressFocusMove, and the matching key-up is swallowed here. Only the next
				// press on the now-empty field moves focus to field 1.
				editText.setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// check if it's the delete key
						if(keyCode != KeyEvent.KEYCODE_DEL)
							return false;
						
						// enable/disable the positive button
						dialog.positiveButton.setEnabled(allFieldsFilled(editTextContainer));
						
						// check if we need to move focus now
						if(suppressFocusMove) {
							suppressFocusMove = false;
							return true;
						}
						// The first field (index 0) has nothing to step back to, and a non-empty
						// field lets the EditText delete normally.
						if(index <= 0 || ((EditText)v).getText().length() > 0)
							return false;
						
						// move the focus
						EditText t = (EditText) layout.findViewById(editText.getId() - 1);
						if(t != null) t.requestFocus();
						return true;
					}					
				});
				editText.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// enable/disable the positive button
						dialog.positiveButton.setEnabled(allFieldsFilled(editTextContainer));
						
						// move the focus
						if(s.length() > 0) {
							// For the last field no view has id + 1, so focus stays where it is.
							EditText t = (EditText) layout.findViewById(editText.getId() + 1);
							if(t != null) t.requestFocus();
						} else
							suppressFocusMove = true;
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
					@Override
					public void afterTextChanged(Editable s) {}
				});
			}
			
			// Starts disabled because the fields start empty. The listeners enable it only when
			// allFieldsFilled holds.
			dialog.positiveButton.setEnabled(false);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			return dialog;
		}
		
		/**
		 * True only when every child has at least one character. A container with no children
		 * yields true.
		 */
		static boolean allFieldsFilled(ViewGroup editTextContainer)
		{
			for(int i = 0, c = editTextContainer.getChildCount(); i < c; i++) {
				final EditText editText = (EditText) editTextContainer.getChildAt(i);
				if(editText.getText().toString().length() <= 0)
					return false;
			}
			return true;
		}
	}
}
