/*
 * Exercises the music player's equalizer through the page's own controllers. The helper pushes the
 * MusicPlayer page, taps its equalizer button and returns the list inside the newest dialog, and
 * both tests pick a row from it. Each pick is then read back from AudioPreferences, which is the
 * shared state linking the dialog to playback. The first test also plays a track so that the kept
 * preset reaches AudioEqualizerPMPConfig. The second test saves a preset before the page starts
 * and checks that picking row 0 overwrites it.
 */
package com.torletro.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.ListView;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.layout.LayoutManager;
import com.torletro.media.AudioEqualizerPMPConfig;
import com.torletro.player.AudioPlayer;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AudioPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 22: the equalizer button offers the presets; the one picked is kept and used. */
@RunWith(AppTestRunner.class)
public class EqualizerTest {

    @Test
    public void equalizerButtonListsPresetsAndKeepsTheChoice() throws Exception {
        // The storage permission is granted before Page.start, so the page starts with it already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Page page = Page.start(null);
        ListView list = equalizerPresets(page);
        // Nothing has been saved yet, so the dialog offers seven presets with the first one
        // checked.
        assertEquals(7, list.getCount());
        assertEquals(0, list.getCheckedItemPosition());

        shadowOf(list).performItemClick(5);
        // Running the main looper lets the click handler finish before the saved setting is read.
        ShadowLooper.idleMainLooper();
        assertEquals(5, AudioPreferences.getInstance(page.activity).getEuqalizerSetting());

        // The next track is prepared with the kept preset's bands (Pop: within the gain limit).
        AudioPlayer audio = page.js("HUFPALAUDIOPLAYER");
        audio.setUriList(new String[] {"http://127.0.0.1:8200/a.mp3*local*0*/a.mp3*/a.mp3"});
        // play must report success, and the looper must then run, before the equalizer config
        // holds the prepared values.
        assertTrue(audio.play(0));
        ShadowLooper.idleMainLooper();
        assertEquals(10f, AudioEqualizerPMPConfig.getPreamp(), 0f);
        assertEquals(7.9f, AudioEqualizerPMPConfig.getBands().get(125L), 0f);
    }

    @Test
    public void aPresetPickedBeforeAnythingPlaysWithAPresetKeptFromBefore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A setting of 5 is stored before the page exists, so the dialog opens with a kept choice
        // other than row 0.
        AudioPreferences.getInstance(RuntimeEnvironment.getApplication()).saveEuqalizerSetting(5);
        Page page = Page.start(null);
        shadowOf(equalizerPresets(page)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // Picking row 0 must still be stored even though nothing has played, which replaces the
        // earlier 5.
        assertEquals(0, AudioPreferences.getInstance(page.activity).getEuqalizerSetting());
    }

    /** Opens the music player page and taps its equalizer button: the list of presets it shows. */
    private static ListView equalizerPresets(Page page) {
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("MusicPlayer");
        ShadowLooper.idleMainLooper();
        // The looper runs between the push and the click, so the MusicPlayer views exist when
        // btnEqualizer is looked up.
        page.activity.findViewById(R.id.btnEqualizer).performClick();
        ShadowLooper.idleMainLooper();
        // The latest dialog is the one the button just opened, and its list view holds the
        // presets.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }
}
