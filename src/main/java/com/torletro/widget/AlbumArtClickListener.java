/*
 * Click handler for the album-art button that hands the tap to the hosted script player
 * controller.
 */
package com.torletro.widget;

import android.view.View;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;

final class AlbumArtClickListener implements View.OnClickListener {
    final MusicControlPanel panel;
    AlbumArtClickListener(MusicControlPanel panel) {this.panel = panel;}
    @Override
    public final void onClick(View v) {
        // The listener is removed first, so further taps do nothing until bindControls sets it
        // again on the next attach().
        panel.setClickListener(R.id.btnAlbumArt, null);
        HufHost.callJSFunction(panel.host, "huf.MusicPlayerController.onPlayingAlbumartButtonClick", null);
    }
}
