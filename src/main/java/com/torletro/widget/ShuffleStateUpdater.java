/*
 * Sets the shuffle button's selected state and records it in the panel for replay on attach(); it
 * does nothing before attach() or when the button is missing.
 */
package com.torletro.widget;

import android.widget.ImageButton;

import com.torletro.powerdvd.PMA140804_01.R;

public final class ShuffleStateUpdater implements Runnable {

    final boolean enabled;
    final MusicControlPanel panel;

    public ShuffleStateUpdater(MusicControlPanel panel, boolean enabled) {
        this.panel = panel;
        this.enabled = enabled;
    }

    @Override
    public void run() {

        if (panel.rootView == null)
            return;

        ImageButton btn = (ImageButton) panel.rootView.findViewById(R.id.btnMusicShuffle);

        if (btn == null)
            return;

        btn.setSelected(enabled);
        // Without this entry, a new root view would show the button unselected.
        panel.viewStates.put(R.id.btnMusicShuffle, enabled);
    }
}
