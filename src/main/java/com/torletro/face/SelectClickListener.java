/*
 * Handles the menu's select entry: it closes the menu popup, enters select mode and refreshes the
 * grid so the selection boxes appear.
 */
package com.torletro.face;

import android.view.View;

final class SelectClickListener implements View.OnClickListener {
    final PhotoFragment fragment;

    SelectClickListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.menuPopup.dismiss();
        fragment.setSelectMode(true);
        fragment.adapter.notifyDataSetChanged();
    }
}
