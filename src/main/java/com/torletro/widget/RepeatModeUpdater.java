/*
 * Applies a repeat mode and an on/off flag to the repeat button and records both in the panel, so
 * attach() can restore them later. It touches views, so it must run on the UI thread.
 */
package com.torletro.widget;

import android.widget.ImageButton;

import com.torletro.powerdvd.PMA140804_01.R;

public final class RepeatModeUpdater implements Runnable {
    final int mode;
    final boolean enabled;
    final MusicControlPanel panel;

    public RepeatModeUpdater(MusicControlPanel panel, int mode, boolean enabled) {
        this.panel = panel;
        this.mode = mode;
        this.enabled = enabled;
    }

    @Override
    public void run() {

        if (panel.rootView == null)
            return;

        ImageButton btn = (ImageButton) panel.rootView.findViewById(R.id.btnMusicRepeat);

        if (btn == null)
            return;

        // The mode is stored only when the button exists. While enabled, modes other than 1 and 2
        // keep the current image.
        panel.repeatMode = mode;

        if (enabled) {
            switch (mode) {
                case 1:
                    btn.setImageResource(R.drawable.player_btn_repeat_one_p);
                    break;

                case 2:
                    btn.setImageResource(R.drawable.player_btn_repeat_p);
                    break;
            }
        } else
            btn.setImageResource(R.drawable.player_btn_repeat);

        btn.setSelected(enabled);
        // Recording the flag lets updateSelectedStates reselect the button and restore its image
        // after a reattach.
        panel.viewStates.put(R.id.btnMusicRepeat, enabled);
    }
}
