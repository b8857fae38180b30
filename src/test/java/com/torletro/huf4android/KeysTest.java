/*
 * Feeds key events and broadcasts to the real activity and checks their side effects. Volume keys
 * step the music stream by one and notify the page. Back goes to the page, which finishes the
 * activity. Media-button broadcasts are turned into music-service command broadcasts, and the
 * noisy-audio broadcast pauses music that is playing. commands() filters Robolectric's recorded
 * broadcasts, so each step compares counts taken before and after.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.layout.LayoutManager;
import com.torletro.player.AudioPlayer;
import com.torletro.player.MediaNotification;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Job 9: back, volume and media keys, and a headset unplugged while music plays. */
@RunWith(AppTestRunner.class)
public class KeysTest {
    /**
     * The URL is never fetched: ShadowMediaPlayer is given media info for this data source, a
     * 180000 ms duration and a 10 ms preparation delay.
     */
    static final String SONG = "http://127.0.0.1:8201/song.mp3";

    @Test
    public void backAsksThePageWhichPopsTheHostAndVolumeKeysMoveTheMusicStream() throws Exception {
        Page page = Page.start(null);
        ((LayoutManager) page.js("HUFLAYOUTMANAGER")).pushView("Home");
        AudioManager audio = (AudioManager) page.activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Starting at 5 lets one up and two downs trace 5, 6, 5, 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // True means the activity consumed the key rather than passing it on.
        assertTrue(page.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(page.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(page.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(page.scripts().contains("javascript:try{HUFPALNATIVECALLBACK(\"_onVolumeChange\");}catch(e){console.log(e)}"));
        assertNotNull(page.script("huf.pal.onVolumeChangeCallback"));

        page.activity.onBackPressed();
        assertTrue(page.scripts().contains("javascript:try{HUFPALNATIVECALLBACK(\"_onBack\");}catch(e){console.log(e)}"));
        // The page answers _onBack on Home by popping its host.
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void mediaButtonsAreHandedOnAsNotificationCommands() throws Exception {
        // Sets MediaNotification's static pendingIntents to a fresh five-slot array before the
        // page starts.
        ReflectionHelpers.setStaticField(MediaNotification.class, "pendingIntents", new android.app.PendingIntent[5]);
        Page page = Page.start(null);
        Application app = RuntimeEnvironment.getApplication();

        // Each pair holds a key code and the number expected in NOTIFICATION_COMMAND: previous 1,
        // play/pause 2, next 3.
        int[][] keys = {{KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1}, {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2}, {KeyEvent.KEYCODE_MEDIA_NEXT, 3}};
        for (int[] key : keys) {
            int before = commands(app).size();
            // Only the key's release is acted on.
            app.sendBroadcast(button(KeyEvent.ACTION_DOWN, key[0]));
            app.sendBroadcast(button(KeyEvent.ACTION_UP, key[0]));
            ShadowLooper.idleMainLooper();
            List<Intent> sent = commands(app);
            // Exactly one command arrives per down/up pair, so the down event must send nothing.
            assertEquals(before + 1, sent.size());
            assertEquals(key[1], sent.get(sent.size() - 1).getIntExtra("NOTIFICATION_COMMAND", 0));
        }
        int before = commands(app).size();
        // The stop key sends no command and does not finish the activity.
        app.sendBroadcast(button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
        ShadowLooper.idleMainLooper();
        assertEquals(before, commands(app).size());
        assertFalse(page.activity.isFinishing());
    }

    static Intent button(int action, int code) {
        // The KeyEvent travels in EXTRA_KEY_EVENT, as in the system's media-button broadcast.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
    }

    /**
     * Keeps only broadcasts with the music-service command action that carry NOTIFICATION_COMMAND.
     * Recorded broadcasts pile up over the whole test, so callers compare sizes instead of reading
     * absolute counts.
     */
    static List<Intent> commands(Application app) {
        List<Intent> sent = new java.util.ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.music.musicservicecommand".equals(intent.getAction()) && intent.hasExtra("NOTIFICATION_COMMAND")) {
                sent.add(intent);
            }
        }
        return sent;
    }

    @Test
    public void unpluggingTheHeadsetPausesMusic() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SONG), null),
                new ShadowMediaPlayer.MediaInfo(180000, 10));
        Page page = Page.start(null);
        AudioPlayer player = page.js("HUFPALAUDIOPLAYER");
        // The entry is the URL followed by fields joined with "*"; the test only shows that
        // play(0) accepts this form.
        player.setUriList(new String[] {SONG + "*local*0*/song.mp3*/song.mp3"});
        assertTrue(player.play(0));
        ShadowLooper.idleMainLooper();
        // Advancing 20 ms passes the 10 ms preparation delay, so preparation completes and the
        // status becomes Playing.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals("Playing", player.getCurStatus());

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertEquals("Paused", player.getCurStatus());
        // Already paused (or stopped): unplugging again changes nothing.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertEquals("Paused", player.getCurStatus());
        player.stop();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        // After stop, the noisy broadcast leaves the status at Stopped.
        assertEquals("Stopped", player.getCurStatus());
    }
}
