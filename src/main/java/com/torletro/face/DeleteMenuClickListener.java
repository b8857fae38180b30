/*
 * Opens the delete confirmation popup anchored to the clicked view, at its bottom-left, shifted
 * down by the view's height.
 */
package com.torletro.face;

import android.view.Gravity;
import android.view.View;

final class DeleteMenuClickListener implements View.OnClickListener {
    final PhotoFragment fragment;

    DeleteMenuClickListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.deletePopup.showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT, 0, v.getHeight());
    }

}
