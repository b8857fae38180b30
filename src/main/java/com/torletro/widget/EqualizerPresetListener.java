/*
 * Applies the equalizer preset picked in the dialog to the player and saves its index, so the
 * dialog checks that row the next time it opens.
 */
package com.torletro.widget;

import android.content.DialogInterface;

import com.torletro.player.AudioPlayer;
import com.torletro.wonton.AudioPreferences;

final class EqualizerPresetListener implements DialogInterface.OnClickListener {
    final AudioPlayer player;
    final AudioPreferences preferences;
    final MusicControlPanel panel;

    EqualizerPresetListener(MusicControlPanel panel, AudioPlayer player, AudioPreferences preferences) {
        this.panel =panel;
        this.player = player;
        this.preferences = preferences;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the row index in the preset list. It serves both as the player preset number
        // and as the saved setting.
        player.setEqualizerPreset(which, false);
        preferences.saveEuqalizerSetting(which);
    }
}
