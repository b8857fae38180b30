/*
 * Previous-button handler: it first tells the optional NavigationListener, then asks the script
 * player controller to go back.
 */
package com.torletro.widget;

import android.view.View;

import com.torletro.huf4android.HufHost;

final class PreviousClickListener implements View.OnClickListener {

    final MusicControlPanel panel;

    PreviousClickListener(MusicControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onClick(View v) {
        if (panel.listener != null)
            panel.listener.onPrevious();
        HufHost.callJSFunction(panel.host, "huf.MusicPlayerController.onPreviousButtonClick", null);
    }
}
