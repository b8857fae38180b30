/*
 * Forwards a click on the progress dialog's positive button to the builder's positiveListener,
 * passing ProgressDialog.currentDialog and -1.
 */
package com.torletro.huf4android;

import android.view.View;

final class PositiveClickListener implements View.OnClickListener {
  final ProgressDialog.ProgressDialogBuilder builder;

  PositiveClickListener(ProgressDialog.ProgressDialogBuilder builder) {
    this.builder = builder;
  }

  public final void onClick(View view) {
    this.builder.positiveListener.onClick(ProgressDialog.currentDialog, -1);
  }
}
