/*
 * Toggles the preview slideshow, using the play button's selected state as the current on/off
 * flag.
 */
package com.torletro.face;

import android.view.View;

final class PlayPauseClickListener implements View.OnClickListener {
    final PhotoFragment fragment;

    PlayPauseClickListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.setAutoPlay(!fragment.playButton.isSelected());
    }

}
