/*
 * Pushes the music player page and feeds it track data through the controller's setters. It then
 * checks the shown title, artist, duration and button states, and the script calls its buttons and
 * seek bar send. Finally a music browser page shows and hides its control bar on request. Idles
 * after each batch let the posted updates reach the views.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.browser.ContentBrowserView;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.Screen;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

/** Job 23: the music player page and the music control bar on a browser page. */
@RunWith(AppTestRunner.class)
public class MusicPlayerControllerTest {

    @Test
    public void musicPageShowsTheTrackAndSendsItsButtonsAndTheBrowserShowsTheBar() throws Exception {
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("MusicPlayer");
        ShadowLooper.idleMainLooper();
        MusicPlayerLayout music = page.js("HUFMUSICPLAYERCONTROLLER");

        music.setAlbumArtURI("");
        music.setAlbumArtURI("");
        // All values arrive as strings, in the form the page passes them.
        music.setPlayitemInfo("0", "Song", "Album", "Artist", "", "local");
        music.setDuration("200000");
        music.setDurationText("03:20");
        // The Playing status makes the play/pause button show the pause drawable.
        music.setPlaybackStatus("Playing");
        ShadowLooper.idleMainLooper();

        // Views are looked up under the controller's root view.
        View root = music.getRootView();
        Screen.assertSeen(root.findViewById(R.id.TopBackButton));
        assertEquals("Song", ((TextView) root.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Artist", ((TextView) root.findViewById(R.id.textViewArtist)).getText().toString());
        assertEquals("03:20", ((TextView) root.findViewById(R.id.textViewDuration)).getText().toString());
        assertEquals(R.drawable.state_controller_pause,
                shadowOf(((ImageButton) root.findViewById(R.id.btnMusicPlayPause)).getDrawable()).getCreatedFromResId());
        // First of two tracks, repeat off: no previous, a next.
        assertFalse(root.findViewById(R.id.btnMusicPrevious).isEnabled());
        assertTrue(root.findViewById(R.id.btnMusicNext).isEnabled());

        // The click is checked through the script call it sends to the page.
        root.findViewById(R.id.btnMusicPlayPause).performClick();
        assertNotNull(page.script("huf.MusicPlayerController.onPlayPauseButtonClick"));
        SeekBar seekBar = root.findViewById(R.id.seekBar);
        // The listener is called directly as a user change to 25, and the script must carry 50000,
        // which is 25 percent of the 200000 duration set above.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 25, true);
        assertTrue(page.script("huf.MusicPlayerController.onSeekBarChange"),
                page.script("huf.MusicPlayerController.onSeekBarChange").contains("50000"));

        // Back on a browser page the bar follows the page's call.
        layout.pushView("MusicBrowser");
        ShadowLooper.idleMainLooper();
        // The browser controller is fetched by its script name after the push.
        ContentBrowserView browser = page.js("HUFMUSICBROWSERCONTROLLER");
        // Visibility is passed as the strings true and false, and the bar goes VISIBLE and then
        // GONE.
        browser.setMusicControlBarVisible("true");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, browser.getRootView().findViewById(R.id.musicControlBar).getVisibility());
        browser.setMusicControlBarVisible("false");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, browser.getRootView().findViewById(R.id.musicControlBar).getVisibility());
    }
}
