/*
 * Click handler for the preview's back button; it closes the full-screen preview and stops any
 * running slideshow.
 */
package com.torletro.face;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
    final PhotoFragment fragment;

    BackClickListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.hidePreview();
    }

}
