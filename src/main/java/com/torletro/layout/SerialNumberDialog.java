/*
 * Shows the product-activation dialog and checks the serial number typed into it. The OK handler
 * joins the text of every edit field and passes it to ProductActivation.activate. A non-negative
 * result marks the product activated and notifies the SerialCallback; otherwise the dialog reopens
 * with a highlighted error message, and this repeats until activation succeeds or the user
 * cancels. Cancel only dismisses the dialog.
 */
package com.torletro.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torletro.huf4android.ActivateDialog;
import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.ProductActivation;

public class SerialNumberDialog
{
  private static final String TAG = "e";
  
  /**
   * A null context returns quietly, while a null callback throws IllegalArgumentException.
   */
  public static void showSerialDialog(final Context context, final SerialCallback callback, String message, boolean highlight)
  {
    if (context == null) {
      return;
    }
    if (callback != null)
    {
      ActivateDialog.Builder builder = new ActivateDialog.Builder(context);
      Boolean highlightMessage = Boolean.valueOf(highlight);
      builder.message = message;
      builder.highlightMessage = highlightMessage;
      builder.negativeListener = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      };
      builder.positiveListener = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
          ActivateDialog activateDialog = (ActivateDialog)dialog;
          String serial = "";
          // The serial number is typed into several edit fields
          LinearLayout editTextLayout = (LinearLayout)activateDialog.findViewById(R.id.linearLayoutEditText);
          int childCount = editTextLayout.getChildCount();
          for (int i = 0; i < childCount; i++) {
            serial = serial + ((EditText)editTextLayout.getChildAt(i)).getEditableText().toString();
          }
          int result = ProductActivation.activate(serial);
          // Zero or any positive result counts as success; a negative result reopens the dialog
          // with the error text highlighted.
          if (result >= 0)
          {
            Log.d(TAG, "close AD result = " + result);
            ProductActivation.setProductActivated(true);
            callback.onActivated();
            return;
          }
          showSerialDialog(context, callback, App.getResourceString(R.string.You_did_not_enter_a_valid_serial_number_Please_re_enter_the_number), true);
        }
      };
      builder.create().show();
      return;
    }
    throw new IllegalArgumentException("Argument is missed");
  }
  
  public static abstract interface SerialCallback
  {
    public abstract void onActivated();
  }
}
