/*
 * Dismisses the delete confirmation popup without touching any photo or file when its cancel
 * button is pressed.
 */
package com.torletro.face;

import android.view.View;

final class DeleteCancelListener implements View.OnClickListener {
    final PhotoFragment fragment;

    DeleteCancelListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.deletePopup.dismiss();
    }
}
