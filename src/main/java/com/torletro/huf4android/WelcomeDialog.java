/*
 * Shows a dialog inflated from the welcomedialog layout, which WelcomeDialogBuilder fills with a
 * title, a message, an optional link, an optional close button and up to two buttons. Cancelling
 * calls the builder's negativeListener and then cancels. The back key and the close button both go
 * through onBackPressed, which acts only when the package-visible activity field is set and
 * notifies negativeListener only when cancelOnBackPressed is true. create sets neither of those
 * fields, nor closeEnabled, so the close button stays hidden unless closeEnabled is assigned
 * before create.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torletro.powerdvd.PMA140804_01.R;

public final class WelcomeDialog extends Dialog {
  private Button positiveButton;
  private Button negativeButton;
  /**
   * Kept so cancel and onBackPressed can reach its negativeListener.
   */
  private WelcomeDialogBuilder builder;
  Activity activity;
  boolean cancelOnBackPressed;

  public WelcomeDialog(Context context, WelcomeDialogBuilder builder) {
    super(context, R.style.Dialog);
    this.builder = builder;
  }
  public final void cancel() {
    // negativeListener is called without a null check, so it must be set before anything cancels
    // the dialog; it is notified with -2 before the dialog closes.
    builder.negativeListener.onClick(this, -2);
    super.cancel();
  }

  public final void onBackPressed() {
    // With activity null the back key does nothing at all, not even dismiss.
    if (activity != null) {
      if (cancelOnBackPressed)
        builder.negativeListener.onClick(this, -2);
      dismiss();
    }
  }

  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consumes only the first press of key codes 84 and 82; repeats and other keys go to the
    // default handling.
    if (((keyCode == 84) || (keyCode == 82)) && (event.getRepeatCount() == 0))
      return true;
    return super.onKeyDown(keyCode, event);
  }

  public static String defaultMessage() {
    return "";
  }

  public static final class WelcomeDialogBuilder {
    private Context context;
    private String message;
    private boolean messageRed = false;
    String title;
    private String positiveText;
    DialogInterface.OnClickListener positiveListener;
    private String negativeText;
    DialogInterface.OnClickListener negativeListener;
    private boolean linkEnabled = false;
    /**
     * No setter exists; the field is package-visible and must be true before create for the close
     * button to show.
     */
    boolean closeEnabled = false;

    public WelcomeDialogBuilder(Context context) {
      this.context = context;
    }

    public final WelcomeDialogBuilder setMessage(String message, Boolean red) {
      this.message = message;
      // red unboxes here, so a null Boolean throws NullPointerException.
      this.messageRed = red;
      return this;
    }

    public final WelcomeDialogBuilder setLinkEnabled(String enabled) {
      // Only "1" or "true" (any case) enables the link
      this.linkEnabled = enabled != null && ("1".equalsIgnoreCase(enabled) || "true".equalsIgnoreCase(enabled));
      return this;
    }

    public final WelcomeDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
      this.positiveText = text;
      this.positiveListener = listener;
      return this;
    }

    public final WelcomeDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
      this.negativeText = text;
      this.negativeListener = listener;
      return this;
    }

    public final WelcomeDialog create() {
      // The builder is passed in so the dialog's cancel and back handling can use its listeners.
      final WelcomeDialog dialog = new WelcomeDialog(this.context, this);
      View contentView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.welcomedialog, null);
      dialog.addContentView(contentView, new ViewGroup.LayoutParams(-1, -2));
      dialog.setContentView(contentView);
      // A null title keeps the layout's own text.
      if (this.title != null)
        ((TextView) contentView.findViewById(R.id.welcomedialog_title)).setText(this.title);
      dialog.positiveButton = ((Button) contentView.findViewById(R.id.welcomedialog_positiveButton));
      // A null text hides the button; text without a listener shows the button but gives it no
      // click handler from create.
      if (this.positiveText != null) {
        dialog.positiveButton.setText(this.positiveText);
        if (this.positiveListener != null)
          dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
              positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
          });
      } else {
        dialog.positiveButton.setVisibility(View.GONE);
      }
      dialog.negativeButton = ((Button) contentView.findViewById(R.id.welcomedialog_negativeButton));
      if (this.negativeText != null) {
        dialog.negativeButton.setText(this.negativeText);
        if (this.negativeListener != null)
          dialog.negativeButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
              negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
          });
      } else {
        dialog.negativeButton.setVisibility(View.GONE);
      }
      // A null message keeps the layout's own text, and red applies only when a message is set.
      if (this.message != null) {
        TextView messageTextView = (TextView) contentView.findViewById(R.id.welcomedialog_message);
        String messageText = this.message;
        messageTextView.setText(messageText);

        if (messageRed)
          messageTextView.setTextColor(Color.RED);
      }
      
      TextView linkTextView = (TextView) contentView.findViewById(R.id.welcomedialog_messageLink);
      // The link view may be absent from the layout. When enabled, LinkMovementMethod makes the
      // HTML anchor built from two string resources clickable; otherwise the view is hidden.
      if (linkTextView != null) {
        if (this.linkEnabled) {
          linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
          String learningLink = context.getString(R.string.learning_link);
          linkTextView.setText(Html.fromHtml("<a href=\"" + learningLink + "\">" + context.getString(R.string.Learn_more_about_PowerDVD_Ultra_PC_Version) + "</a>"));
        } else {
            linkTextView.setVisibility(View.GONE);
        }
      }

      ImageButton closeButton = (ImageButton) contentView.findViewById(R.id.welcomedialog_close);
      if (closeButton != null) {
        if (this.closeEnabled) {
          final WelcomeDialog dialogtmp = dialog;
          closeButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
              // Reuses onBackPressed, so the close button follows the activity and
              // cancelOnBackPressed rules.
              dialogtmp.onBackPressed();
            }
          });
        } else {
            closeButton.setVisibility(View.GONE);
        }
      }
      
      return dialog;

    }
  }
}
