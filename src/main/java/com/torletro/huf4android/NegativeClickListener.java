/*
 * Forwards a click on the progress dialog's negative button to the builder's negativeListener,
 * passing ProgressDialog.currentDialog and -2.
 */
package com.torletro.huf4android;

import android.view.View;

final class NegativeClickListener implements View.OnClickListener {
  final ProgressDialog.ProgressDialogBuilder builder;

  NegativeClickListener(ProgressDialog.ProgressDialogBuilder builder) {
    this.builder = builder;
  }

  public final void onClick(View view) {
    this.builder.negativeListener.onClick(ProgressDialog.currentDialog, -2);
  }
}
