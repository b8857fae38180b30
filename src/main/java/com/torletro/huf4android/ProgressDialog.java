package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.torletro.powerdvd.PMA140804_01.R;

public class ProgressDialog extends Dialog {
  /**
   * Cleared in onStop. A dialog that has stopped is never dismissed through dismissCurrent.
   */
  static ProgressDialog currentDialog = null;
  static final String TAG = "k";

  public ProgressDialog(Context context) {
    super(context, R.style.Dialog);
  }

  protected void onStop() {
    super.onStop();
    currentDialog = null;
  }

  public void onBackPressed() {
    dismiss();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // 84 and 82 are KEYCODE_SEARCH and KEYCODE_MENU. Their first press is swallowed; repeats still
    // reach the default handling.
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
    /**
     * Empty strings, not null, are the defaults for subtitle and button texts.
     */
    String subtitle = "";
    int flags = 0;

    String positiveText = "";
    DialogInterface.OnClickListener positiveListener;

    String negativeText = "";
    DialogInterface.OnClickListener negativeListener;

    public ProgressDialogBuilder(Context context) {
      this.context = context;
    }

  }
}
