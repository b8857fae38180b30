/*
 * Repeat-button handler that forwards the tap to the script controller's repeat handler. The
 * button image is updated later by RepeatModeUpdater, not here.
 */
package com.torletro.widget;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class RepeatClickListener implements View.OnClickListener {
    final MusicControlPanel panel;

    RepeatClickListener(MusicControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onClick(View v) {
        if (panel.listener != null) {
            MusicControlPanel.NavigationListener navigationListener = panel.listener;
        }
        HufHost.callJSFunction(panel.host, "huf.MusicPlayerController.onRepeatButtonClick", null);
    }
}
