/*
 * Shows a themed dialog with up to three text lines, a horizontal progress bar and optional
 * buttons, all built in code by ProgressDialogBuilder. The static currentDialog points at the
 * dialog created last: create closes the previous one and stores the new one, onStop clears it,
 * and dismissCurrent closes it. The click listener classes read currentDialog when a button is
 * pressed, so the dialog handed to a callback is whichever one is current at click time.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torletro.powerdvd.PMA140804_01.R;

public class ProgressDialog extends Dialog {
  /**
   * Package-visible so the button listener classes can hand it to their callbacks.
   */
  static ProgressDialog currentDialog = null;
  static final String TAG = "k";

  public ProgressDialog(Context context) {
    super(context, R.style.Dialog);
  }

  /**
   * Clears the shared reference whenever this dialog stops, so dismissCurrent then finds nothing
   * to close.
   */
  protected void onStop() {
    super.onStop();
    currentDialog = null;
  }

  /**
   * Back dismisses without calling the negative listener.
   */
  public void onBackPressed() {
    dismiss();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consumes only the first press of key codes 84 and 82; repeats and other keys go to the
    // default handling.
    if (((keyCode == 84) || (keyCode == 82)) && (event.getRepeatCount() == 0))
      return true;
    return super.onKeyDown(keyCode, event);
  }

  public static void dismissCurrent() {
    if (currentDialog != null) {
      currentDialog.dismiss();
    }
  }

  public static final class ProgressDialogBuilder {
    Context context;
    String title;
    String message;
    String subtitle = "";
    int flags = 0;

    String positiveText = "";
    DialogInterface.OnClickListener positiveListener;

    String negativeText = "";
    DialogInterface.OnClickListener negativeListener;

    int progress = 0;

    public ProgressDialogBuilder(Context context) {
      this.context = context;
    }

    public final ProgressDialogBuilder setTitle(String title) {
      this.title = title;
      return this;
    }

    public final ProgressDialogBuilder setMessage(String message) {
      this.message = message;
      return this;
    }

    public final ProgressDialogBuilder setProgressMessage(String progressMessage) {
      // null becomes empty so create skips that line.
      this.subtitle = progressMessage == null ? "" : progressMessage;
      return this;
    }

    /** Percent, 0..100; a negative value shows an indeterminate bar. */
    public final ProgressDialogBuilder setProgress(int progress) {
      this.progress = progress;
      return this;
    }

    public final ProgressDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
      this.positiveText = text;
      this.positiveListener = listener;
      return this;
    }

    public final ProgressDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
      this.negativeText = text;
      this.negativeListener = listener;
      return this;
    }

    /**
     * The new dialog becomes the current one, which dismissCurrent closes; an older current
     * dialog is closed first, so only one progress dialog shows at a time.
     */
    public final ProgressDialog create() {
      dismissCurrent();
      ProgressDialog dialog = new ProgressDialog(context);
      LinearLayout layout = new LinearLayout(context);
      layout.setOrientation(LinearLayout.VERTICAL);
      // 16 dp in pixels, truncated; e.g. density 2.0 gives 32 px on each side.
      int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
      layout.setPadding(pad, pad, pad, pad);
      // Title, message, then subtitle; a null or empty string adds no TextView.
      for (String text : new String[] { title, message, subtitle }) {
        if (text != null && text.length() > 0) {
          TextView view = new TextView(context);
          view.setText(text);
          layout.addView(view);
        }
      }
      ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
      bar.setMax(100);
      // Example: -1 gives an indeterminate bar left at 0, while 40 fills 40 of 100.
      bar.setIndeterminate(progress < 0);
      bar.setProgress(Math.max(progress, 0));
      layout.addView(bar);
      LinearLayout buttons = new LinearLayout(context);
      buttons.setOrientation(LinearLayout.HORIZONTAL);
      // A button shows only when it has a listener.
      if (positiveListener != null) {
        Button button = new Button(context);
        button.setText(positiveText);
        // The listener gets the builder, not this dialog; at click time it passes
        // ProgressDialog.currentDialog to the callback.
        button.setOnClickListener(new PositiveClickListener(this));
        buttons.addView(button);
      }
      if (negativeListener != null) {
        Button button = new Button(context);
        button.setText(negativeText);
        button.setOnClickListener(new NegativeClickListener(this));
        buttons.addView(button);
      }
      // The button row is added even when no button was created.
      layout.addView(buttons);
      dialog.setContentView(layout);
      // Recorded last, so dismissCurrent and the click listeners target this dialog until onStop
      // or another create replaces it.
      currentDialog = dialog;
      return dialog;
    }
  }
}
