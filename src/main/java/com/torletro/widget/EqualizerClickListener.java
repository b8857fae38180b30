/*
 * Opens a single-choice dialog listing the player's equalizer presets, with the stored choice
 * checked. It then sizes the dialog window from the screen width and orientation and pins it near
 * the top-right corner. Picks go to EqualizerPresetListener, which applies and saves them.
 */
package com.torletro.widget;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torletro.huf4android.DisplayUtils;
import com.torletro.player.AudioPlayer;
import com.torletro.wonton.AudioPreferences;

final class EqualizerClickListener implements View.OnClickListener {
    final MusicControlPanel panel;

    EqualizerClickListener(MusicControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onClick(View v) {
        AudioPlayer audioPlayer = panel.host.getAudioPlayer();

        String[] preset = audioPlayer.getEqualizerPresetList();
        AlertDialog.Builder builder = new AlertDialog.Builder(panel.host, 4);
        AudioPreferences pref = AudioPreferences.getInstance(panel.host);
        // The checked row is the index saved in AudioPreferences, so it must be a valid position
        // in the preset array.
        builder.setSingleChoiceItems(preset, pref.getEuqalizerSetting(),
                new EqualizerPresetListener(panel, audioPlayer, pref));

        Display display = panel.host.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // The screen size is read beforehand, but the window can only be resized and moved after
        // show() has created it.
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);

        Window detailsWindow = dialog.getWindow();
        // Screens up to 600 px wide get a 450 px dialog and wider ones 600 px. Above 1200 px the
        // width becomes two thirds of the screen in portrait or half in landscape; for example,
        // 1440 px in portrait gives 960.
        int width = (int) (screenSize.x <= 600 ? 450 : 600);

        int ori = panel.host.getResources().getConfiguration().orientation;
        if( screenSize.x > 1200) {
            width = ( ori == Configuration.ORIENTATION_PORTRAIT ) ? (int)(screenSize.x * 2 / 3) : (int)(screenSize.x / 2);
        }


        detailsWindow.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        WindowManager.LayoutParams lp = detailsWindow.getAttributes();
        // With TOP|RIGHT gravity, x and y are offsets from the top-right corner, so the dialog
        // sits flush right and 50 dp below the top.
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.x = DisplayUtils.pixalFromDp(panel.host, 0f);
        lp.y = DisplayUtils.pixalFromDp(panel.host, 50f);

        detailsWindow.setAttributes(lp);
    }
}
