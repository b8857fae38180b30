/*
 * Shows popup dialogs on the UI thread for script code and for native callers, holding the current
 * one in the volatile dialog field. Every show path dismisses the previous dialog before it builds
 * a new one. Script dialogs report the index of the pressed button back through the
 * huf.pal.onDlgJAVACallback script function. When a script dialog is cancelled, it reports the
 * index of the button labeled with the localized Cancel text. Native block dialogs run caller
 * listeners instead. After release the host is null, and the guarded show methods return early.
 */
package com.torletro.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;

import com.torletro.jsbridge.JsBridge;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogController implements JsBridge {
	private static final String TAG = "k";
	private HufHost hufHost = null;
	/**
	 * Written on the UI thread and read from script bridge threads, hence volatile; readers copy
	 * it into a local before use.
	 */
	private volatile PopupDialog dialog = null;
	/**
	 * Set while a showDialog request is queued on the UI thread and guarded by this instance's
	 * monitor, so a second request that arrives before the first runs is dropped, not stacked.
	 */
	private boolean dialogPending = false;

	/**
	 * Index of the button in the last script dialog whose text equals the localized Cancel string,
	 * or -1 when there is none; reset at the start of each showDialog build.
	 */
	private int cancelIndex = -1;
	private PopupDialog.CancelListener dismissListener = new PopupDialog.CancelListener() {
		@Override
		public void onCancel() {
			// With no Cancel button there is no index to report, so cancellation stays silent to
			// script.
			if (cancelIndex < 0)
				return;
			final String[] func_arg = new String[] {String.valueOf(cancelIndex)};
			HufHost.callJSFunction(hufHost, "huf.pal.onDlgJAVACallback", func_arg);
			dialog = null;
		}
	};

	public DialogController(HufHost hufHost) {
		this.hufHost = hufHost;
	}

	@Override
	public void release() {
		// Dismissing before clearing the host keeps the dialog from outliving its owner; the null
		// host then makes the guarded show methods return early.
		dismissDialog();
		hufHost = null;
	}

	@JavascriptInterface
	public void hideDialog() {
		dismissDialog();
	}

	private void dismissDialog() {
		// Copying the volatile field once makes the null check and the dismiss act on the same
		// instance even if another thread replaces it.
		PopupDialog current = dialog;
		if (current != null) {
			current.dismiss();
			dialog = null;
		}
	}

	@JavascriptInterface
	public boolean isVisible() {
		PopupDialog current = dialog;
		return current != null && current.isShowing();
	}

	/**
	 * Take the input JSONArray object as content of dialog button array
	 * 
	 * @param title
	 *            title of the dialog
	 * @param msg
	 *            body of the dialog
	 * @param redFlag
	 *            "true" to set the message flag, otherwise not
	 * @param buttons
	 *            An JSONArray which contains button information
	 */
	@JavascriptInterface
	public void showDialog(final String title, final String msg, final String redFlag, final String buttons) {
		// Check-and-set under the lock so only one build is queued; the finally block clears the
		// flag whether the build succeeds or throws.
		synchronized (DialogController.this) {
			if (dialogPending)
				return;

			dialogPending = true;
		}

		hufHost.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (dialog != null)
						dialog.dismiss();

					PopupDialog.DialogBuilder builder = new PopupDialog.DialogBuilder();
					builder.title = title;
					// Markup line breaks become newlines; a null msg or redFlag throws here, and
					// the catch below logs it and leaves no dialog.
					builder.setMessage(msg.replaceAll("<br/>", "\n"), redFlag.equals("true"));
					dialog = builder.build(hufHost);

					// Each element is an object with an optional "text" field; buttons without it
					// get an empty label.
					JSONArray buttonArray = new JSONArray(buttons);
					cancelIndex = -1;

					for (int i = 0; i < buttonArray.length(); i++) {
						JSONObject button = buttonArray.getJSONObject(i);
						String text = "";
						if (button.has("text"))
							text = button.getString("text");

						LayoutInflater inflater = (LayoutInflater) hufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						Button dialog_button = (Button) inflater.inflate(R.layout.dialog_button, null);
						dialog_button.setText(text);

						// Example: buttons [{"text":"OK"},{"text":"Cancel"}] with a localized
						// Cancel string of "Cancel" give cancelIndex 1, so cancelling reports "1",
						// just as pressing that button would. If several buttons match, the last
						// one wins.
						if (App.getResourceString(R.string.Cancel).equals(text))
							cancelIndex = i;

						// Captured per iteration so each click listener reports its own position.
						final String indexText = Integer.toString(i);
						dialog_button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Dismissing first means the dialog is already gone when the
								// script callback runs.
								dismissDialog();
								final String[] func_arg = new String[] {indexText};
								hufHost.CallJSFunction("huf.pal.onDlgJAVACallback", func_arg);
							}
						});
						// A lone button is added with margins; two or more are appended in order.
						if (buttonArray.length() > 1)
							builder.appendButton(dialog_button);
						else
							builder.addButtonWithMargins(dialog_button);
					}

					// The cancel hook is attached only when a Cancel button exists.
					if (cancelIndex >= 0) {
						dialog.cancelListener = dismissListener;
					}

					dialog.show();
				}
				catch (Throwable error) {
					// Any failure, including a JSON parse error, leaves no current dialog.
					Log.e(TAG, "Cannot showDialog: "+error.getLocalizedMessage(), error);
					dialog = null;
				}
				finally {
					synchronized (DialogController.this) {
						dialogPending = false;
					}
				}
			}
		});
	}

	/**
	 * Display a blocking dialog with OK and CANCEL button
	 * 
	 * @param msgId
	 *            String resource ID which would show on the popup dialog as message
	 * @param okListener
	 *            Listener object of the ok button
	 * @param cancelListener
	 *            Listener object of the cancel button
	 */
	@JavascriptInterface
	public void showConfirmDialog(int msgId, final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
		// Returns quietly after release, once the host has been cleared.
		if (hufHost == null)
			return;
		Resources res = hufHost.getResources();
		showBlockDialog(res.getString(R.string.PowerDVD_Android), res.getString(msgId),
			res.getString(R.string.OK),
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The caller's action runs before the dialog is dismissed; a null listener
					// just dismisses.
					if (okListener != null)
						okListener.onClick(view);
					dismissDialog();
				}
			},
			res.getString(R.string.Cancel),
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (cancelListener != null)
						cancelListener.onClick(view);
					dismissDialog();
				}
			});
	}

	/**
	 * One-button notice whose OK button only dismisses it.
	 */
	public void showBlockDialog(int id) {
		if (hufHost == null)
			return;
		Resources res = hufHost.getResources();
		showBlockDialog(res.getString(R.string.PowerDVD_Android), res.getString(id), res.getString(R.string.OK), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
			}
		});
	}

	/**
	 * No buttons are added, so dismissDialog, hideDialog or the next show call is what removes
	 * this dialog.
	 */
	public void showBlockDialogWithoutBtn(int id) {
		if (hufHost == null)
			return;
		Resources res = hufHost.getResources();
		showBlockDialog(res.getString(R.string.PowerDVD_Android), res.getString(id), null, null);
	}

	public void showBlockDialog(String title, String msg) {
		if (hufHost == null)
			return;
		showBlockDialog(title, msg, hufHost.getResources().getString(R.string.OK), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
			}
		}, null, null);
	}

	public void showBlockDialog(final String title, final String msg, final String btn1, final View.OnClickListener listener1) {
		showBlockDialog(title, msg, btn1, listener1, null, null);
	}

	public void showBlockDialog(final String title, final String msg,
			final String btn1, final View.OnClickListener listener1,
			final String btn2, final View.OnClickListener listener2) {
		hufHost.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					PopupDialog.DialogBuilder builder = new PopupDialog.DialogBuilder();
					builder.title = title;
					builder.setMessage(msg.replaceAll("<br/>", "\n"), false);
					if (dialog != null)
						dialog.dismiss();
					dialog = builder.build(hufHost);
					// A null build stops without showing anything.
					if (dialog == null)
						return;
					LayoutInflater inflater = (LayoutInflater) hufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					List<View> buttons = new ArrayList<View>();
					if (btn1 != null) {
						Button dialog_button = (Button) inflater.inflate(R.layout.dialog_button, null);
						dialog_button.setText(btn1);
						// Without a listener the button gets no click action.
						if (listener1 != null)
							dialog_button.setOnClickListener(listener1);
						buttons.add(dialog_button);
					}
					if (btn2 != null) {
						Button dialog_button = (Button) inflater.inflate(R.layout.dialog_button, null);
						dialog_button.setText(btn2);
						if (listener2 != null)
							dialog_button.setOnClickListener(listener2);
						buttons.add(dialog_button);
					}

					for (int i = 0; i < buttons.size(); ++i) {
						// The flag tells the builder whether it is laying out one button or
						// several.
						builder.addButton(buttons.get(i), buttons.size() > 1);
					}

					dialog.show();
				}
				catch (Exception e) {
					Log.e(TAG, "Cannot show blocking dialog", e);
					// On failure, any partly built dialog is dismissed and the field is cleared.
					dismissDialog();
				}
			}
		});
	}
}
