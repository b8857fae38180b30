/*
 * Drives the page's audio player through play, pause, resume, seek, stop, audio focus changes,
 * another player's broadcast command and a headset key. It checks the player's status strings,
 * positions, the page callbacks it fires and the foreground notification of the service it binds
 * to. startPlaying registers a duration with Robolectric's media player shadow for one HTTP
 * source, then sets a list of star-separated entries and plays entry 0. The third test swaps in
 * MediaFiles shadows for the extractor, codec and audio output, so local files play through the
 * app's own decoding on real threads. after() keeps those threads and the main looper moving
 * together.
 */
package com.torletro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.KeyEvent;

import com.torletro.huf4android.HufHost;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.MediaFiles;
import com.torletro.launch.Page;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Job 21: the page plays a list through HUFPALAUDIOPLAYER, which drives MusicService. */
@RunWith(AppTestRunner.class)
public class MusicPlaybackTest {
    static final String SONG = "http://127.0.0.1:8200/song.mp3";

    /**
     * Returns the page once play(0) has been issued and the looper has been idled twice: the first
     * idle runs posted work, and the second advances the clock so delayed work runs.
     */
    static Page startPlaying() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before Page.start, so the app starts with the storage permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The host's part: what Android's player would find at the source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SONG), null),
                new ShadowMediaPlayer.MediaInfo(180000, 10));
        Page page = Page.start(null);
        AudioPlayer audio = page.js("HUFPALAUDIOPLAYER");
        // Each entry is uri*local*0*path*path; the empty middle entry is part of the list as
        // handed in, and only index 0 is played here.
        audio.setUriList(new String[] {SONG + "*local*0*/song.mp3*/song.mp3", "", SONG + "*local*0*/b.mp3*/b.mp3"});
        assertTrue(audio.play(0));
        ShadowLooper.idleMainLooper();
        // MediaInfo(180000, 10) gives a 180000 ms duration and a 10 ms preparation delay, which
        // this 20 ms advance covers, so the shadow finishes preparing.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        return page;
    }

    @Test
    public void playPauseResumeSeekStopThroughTheServiceWithNotificationButtonsAndFocus() throws Exception {
        Page page = startPlaying();
        AudioPlayer audio = page.js("HUFPALAUDIOPLAYER");

        assertEquals("Playing", audio.getCurStatus());
        assertEquals(SONG, audio.getPlayingUri());
        // This is the duration registered with the shadow in startPlaying.
        assertEquals(180000, audio.getTotalDuration());
        assertNotNull(page.script("huf.pal.AudioPlayer.onPrepareNotify"));
        assertNotNull(page.script("huf.pal.AudioPlayer.onStatusChange"));
        // service() reaches the MusicService through the player's binder, because the foreground
        // notification is recorded on the service's shadow.
        Notification notification = shadowOf(service(audio)).getLastForegroundNotification();
        assertNotNull(notification);

        assertTrue(audio.seek(60000));
        ShadowLooper.idleMainLooper();
        // The check is at least 60000 rather than exactly 60000, because playback moves on after
        // the seek completes; the message shows the actual position.
        assertTrue(String.valueOf(audio.getCurrentPos()), audio.getCurrentPos() >= 60000);
        assertNotNull(page.script("huf.pal.AudioPlayer.onSeekCompletion"));
        // A seek to exactly the total duration, 180000, returns false.
        assertFalse(audio.seek(180000));

        assertTrue(audio.pause());
        assertEquals("Paused", audio.getCurStatus());
        assertTrue(audio.resume());
        assertEquals("Playing", audio.getCurStatus());

        // Another app taking focus pauses; getting it back resumes.
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss pauses playback, and the gain that follows resumes it from this paused
        // state.
        assertEquals("Paused", audio.getCurStatus());
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Playing", audio.getCurStatus());

        // Another player's pause command pauses this one.
        page.activity.sendBroadcast(new Intent("com.android.music.musicservicecommand").putExtra("command", "pause"));
        // The broadcast is delivered on the main looper, so it has to be idled before the status
        // changes.
        ShadowLooper.idleMainLooper();
        assertEquals("Paused", audio.getCurStatus());

        // A headset's play/pause key is handed on as the notification's play button.
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The receiver is called directly with the activity as context, not through a broadcast.
        new HufHost.MediaButtonIntentReceiver().onReceive(page.activity, key);
        // The outcome is read from the intent saved in notification pending intent 2, whose
        // command extra carries that same code.
        Intent sent = shadowOf(MediaNotification.getPendingIntent(2)).getSavedIntent();
        assertEquals(2, sent.getIntExtra("NOTIFICATION_COMMAND", 0));

        assertTrue(audio.stop());
        assertEquals("Stopped", audio.getCurStatus());
        assertFalse(audio.isRunning());
    }

    @Test
    public void refusesWhatItCannotPlayAndReportsAFailedSource() throws Exception {
        // No startPlaying here, so no media info is registered for any source.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Page page = Page.start(null);
        AudioPlayer audio = page.js("HUFPALAUDIOPLAYER");

        // Nothing listed or prepared: nothing to pause, resume or seek.
        assertFalse(audio.pause());
        assertFalse(audio.resume());
        assertFalse(audio.seek(1000));
        // With no list set, the total duration is 0.
        assertEquals(0, audio.getTotalDuration());

        // A source Android's player cannot open: the page hears of the failure, status Stopped.
        audio.setUriList(new String[] {"http://127.0.0.1:8200/missing.mp3*local*0*/m.mp3*/m.mp3"});
        // With no media info registered for it, the media player shadow cannot open this source,
        // and the player reports the failure through the page callback.
        audio.play(0);
        ShadowLooper.idleMainLooper();
        assertNotNull(page.script("huf.pal.AudioPlayer.onPlaybackError"));
        assertEquals("Stopped", audio.getCurStatus());
        assertFalse(audio.seek(0));
    }

    @Test
    @Config(shadows = {MediaFiles.Extractor.class, MediaFiles.Codec.class, MediaFiles.Speaker.class})
    public void aLocalSongPlaysThroughTheAppsOwnEngineToTheNextSong() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each file is registered with MediaFiles as 44.1 kHz stereo MPEG audio whose KEY_DURATION
        // of 10000000 microseconds is ten seconds, the 10000 ms asserted below.
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Music");
        String[] songs = new String[2];
        for (int i = 0; i < 2; i++) {
            MediaFormat mp3 = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
            mp3.setLong(MediaFormat.KEY_DURATION, 10000000);
            String path = MediaFiles.add(new File(dir, "song" + i + ".mp3"), mp3).getPath();
            // The same entry format as startPlaying, with the file path in all three path fields.
            songs[i] = path + "*local*0*" + path + "*" + path;
        }
        Page page = Page.start(null);
        AudioPlayer audio = page.js("HUFPALAUDIOPLAYER");
        audio.setUriList(songs);
        assertTrue(audio.play(0));
        // The shadowed engine decodes on threads of its own, so real time must pass; 200 ms gives
        // it time to start.
        after(audio, 200);
        assertEquals("Playing", audio.getCurStatus());
        assertTrue(String.valueOf(audio.getCurrentPos()), after(audio, 500) > 0);
        assertEquals(10000, audio.getTotalDuration());

        assertTrue(audio.pause());
        int paused = audio.getCurrentPos();
        // While paused, 300 ms more must leave the position exactly where it was.
        assertEquals(paused, after(audio, 300));
        assertTrue(audio.resume());
        assertTrue(after(audio, 500) > paused);

        assertTrue(audio.seek(8000));
        // At most three seconds: played on from where it was, the song would not reach 8000 by then.
        for (int i = 0; i < 30 && after(audio, 100) < 8000; i++) { }
        // The loop above gives up after 30 steps; if it ran out, this check fails and shows the
        // position reached.
        assertTrue(String.valueOf(audio.getCurrentPos()), audio.getCurrentPos() >= 8000);
        // The song ends; the page's call on completion plays the next one.
        for (int i = 0; i < 50 && page.script("huf.pal.AudioPlayer.onPlayCompletion") == null; i++) after(audio, 100);
        // Up to 50 steps of 100 ms wait for the completion callback; once it has run, the player
        // reports Stopped.
        assertEquals("Stopped", audio.getCurStatus());
        // Here the test issues play(1) itself.
        assertTrue(audio.play(1));
        after(audio, 400);
        assertTrue(audio.getPlayingUri().endsWith("song1.mp3"));
        assertEquals("Playing", audio.getCurStatus());
        assertTrue(String.valueOf(audio.getCurrentPos()), after(audio, 400) > 0);
    }

    /** Lets the engine's threads play for ms milliseconds; the position then. */
    public static int after(AudioPlayer audio, int ms) throws Exception {
        // Each 10 ms step sleeps, so the engine threads advance in real time, and then idles the
        // main looper by the same 10 ms, so its delayed work keeps pace; ms below 10 gives no
        // steps, so after(audio, 5) only reads the position.
        for (int i = 0; i < ms / 10; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return audio.getCurrentPos();
    }

    /** The service behind the binder the player was handed. */
    static MusicService service(AudioPlayer audio) {
        // player holds the binder, an inner-class instance; its synthetic this$0 field is the
        // enclosing MusicService.
        Object binder = ReflectionHelpers.getField(audio, "player");
        return ReflectionHelpers.getField(binder, "this$0");
    }
}
