/*
 * Drives the video player activity end to end under Robolectric: each test writes a placeholder
 * file, registers fake media info for its path with the shadow media player, and opens the player
 * through the intent that HUFPALCORE.playVideo sends from a page. The helpers then play the host's
 * part. createSurface fires the surface callbacks. prepared and await pump the main looper and the
 * script web view until the page is told or the state changes. script searches the scripts the
 * page was sent. The order is startPlayer, then createSurface, then waiting. The other test
 * classes in this package reuse video, startPlayer, createSurface, prepared and script.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.MediaFiles;
import com.torletro.launch.Page;
import com.torletro.launch.ScriptWebView;
import com.torletro.launch.Screen;
import com.torletro.media.video.CLVideoView;
import com.torletro.player.MediaPlayerController.PlayState;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.VideoPositionPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Job 24: HUFPALCORE.playVideo starts the video player activity, which plays through Android's player. */
@RunWith(AppTestRunner.class)
public class VideoPlayerControllerTest {

    /**
     * Creates, or overwrites, a file in the "movies" folder of the app's external files dir.
     * Playback details come from the media info registered for its path, not from its bytes.
     */
    static File video(String name) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "movies");
        // mkdirs returns false when the folder already exists; the result is ignored because
        // either way the folder is there.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes 1024 zero bytes, so the file has a known size; resume keys append that size,
            // e.g. ".../clip.wmv1024".
            out.write(new byte[1024]);
        }
        return file;
    }

    /** Starts the player activity from the intent HUFPALCORE.playVideo sent; its page loads and plays the item. */
    static ActivityController<VideoPlayerController> startPlayer(String json) throws Exception {
        // Granted before the page starts, so any storage permission check on the way to playback
        // passes without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Page page = Page.start(null);
        // page.js hands back the object the page sees as HUFPALCORE, so the call below goes the
        // same way a script's call would.
        HufHost.PalCore core = page.js("HUFPALCORE");
        core.playVideo(json);
        // playVideo starts the player for a result; the shadow keeps that intent instead of
        // launching it, so it is picked up here and asserted to target the player class.
        Intent intent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayerController.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoPlayerController> controller =
                Robolectric.buildActivity(VideoPlayerController.class, intent).setup();
        // Lets the page's own scripts run; its setup is what plays the item.
        ScriptWebView.settle();
        return controller;
    }

    /** Waits for the player to prepare and tell the page (the text tracks load off the main thread first). */
    static void prepared(VideoPlayerController activity) throws InterruptedException {
        // Polls at most 1000 rounds of a real 10 ms sleep, so roughly 10 s. The sleep gives
        // background threads time, and each idle runs main-looper work due within those 10 ms.
        // Timing out does not fail here; the caller's assertions do.
        for (int i = 0; i < 1000 && script(activity, "huf.pal.VideoPlayer.onPrepared") == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // Runs whatever the page does in response to onPrepared before the caller checks state.
        ScriptWebView.settle();
    }

    /** The host's part: the video surface gets created. */
    static void createSurface(VideoPlayerController activity) {
        // The video view's first child is its SurfaceView; the fake holder below belongs to it.
        CLVideoView view = activity.findViewById(R.id.videoView);
        SurfaceView surface = (SurfaceView) view.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder never creates a surface by itself, so every registered callback is told
        // here as the platform would tell it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Finds the first script sent to the page that calls the given function. The function name
     * must be followed by "(", so "huf.pal.VideoPlayer.Next" matches
     * "huf.pal.VideoPlayer.Next(\"1\",\"true\")". Returns null if no such call was sent.
     */
    static String script(VideoPlayerController activity, String function) {
        // Idling first delivers script evaluations still queued on the main looper to the shadow
        // web view's list.
        ShadowLooper.idleMainLooper();
        List<String> scripts = ((ScriptWebView) Shadow.extract(Page.webView(activity))).scripts;
        for (String script : scripts) {
            if (script.contains(function + "(")) {
                return script;
            }
        }
        return null;
    }

    @Test
    public void playVideoOpensThePlayerWhichPlaysPausesSeeksAndKeepsTheResumePoint() throws Exception {
        File movie = video("movie.wmv");
        // The subtitle file shares the movie's base name and folder. It holds one cue from 1 s to
        // 3 s, which the menu later lists.
        try (FileOutputStream out = new FileOutputStream(new File(movie.getParentFile(), "movie.srt"))) {
            out.write("1\n00:00:01,000 --> 00:00:03,000\nHello\n\n".getBytes("UTF-8"));
        }
        // MediaInfo(600000, 10) gives a 600000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()),
                new ShadowMediaPlayer.MediaInfo(600000, 10));
        ActivityController<VideoPlayerController> controller = startPlayer(
                "{\"items\":[{\"filePath\":\"" + movie.getPath() + "\",\"title\":\"Movie\"}],\"index\":0}");
        VideoPlayerController activity = controller.get();

        // The page's setup played the item (player.play).
        assertNotNull(script(activity, "huf.setupPage"));
        createSurface(activity);
        prepared(activity);

        assertNotNull(script(activity, "huf.pal.VideoPlayer.onPrepared"));
        // The duration is the one registered for the file.
        assertEquals(600000, activity.getDuration());
        assertEquals(com.torletro.player.MediaPlayerController.PlayState.PLAYING, activity.getCurState());

        // The bottom bar's buttons hand on to the page; its play/pause call pauses and plays.
        activity.updateVideoCount(2);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.ImageButtonNext).isEnabled());
        activity.findViewById(R.id.ImageButtonNext).performClick();
        assertNotNull(script(activity, "huf.pal.VideoPlayer.Next"));
        activity.findViewById(R.id.ImageButtonPause).performClick();
        assertNotNull(script(activity, "huf.pal.VideoPlayer.PlayPause"));
        // The pause button only tells the page; the page calls back into the player. Settling
        // completes that round trip before the state is read.
        ScriptWebView.settle();
        assertEquals(com.torletro.player.MediaPlayerController.PlayState.PAUSED, activity.getCurState());
        activity.findViewById(R.id.ImageButtonPlay).performClick();
        ScriptWebView.settle();
        assertEquals(com.torletro.player.MediaPlayerController.PlayState.PLAYING, activity.getCurState());

        // Uses >= because the shadow's clock keeps the position moving while playing.
        activity.seekTo(120000);
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(activity.getPosition()), activity.getPosition() >= 120000);

        // The menu lists the subtitle file beside the video and "None".
        activity.findViewById(R.id.ImageButtonMenu).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_menu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewSubtitleMenu).getVisibility());
        android.widget.RadioGroup subtitles = activity.findViewById(R.id.RadioGroupSubtitles);
        assertTrue(((TextView) subtitles.getChildAt(0)).getText().toString().startsWith("movie.srt"));
        // "None" can be tapped: the menu scrolls.
        Screen.assertSeen(subtitles.getChildAt(subtitles.getChildCount() - 1));

        // The page saves the resume point and reads it back under its own key.
        activity.saveResumeInfo(movie.getPath(), 600000, 120000);
        VideoPositionPreferences prefs = VideoPositionPreferences.getInstance(activity);
        // The key is the path followed by the size HUFPALSYSUTIL reports, e.g. the path plus
        // "1024".
        long size = ((DisplayUtils) activity.getJavaScriptInterface("HUFPALSYSUTIL")).getFileSizeFromPath(movie.getPath());
        assertEquals(120000, prefs.getResumePoint(movie.getPath() + size));
        // showResumePage takes the position as a string. The resume button's click must reach the
        // page with "true".
        activity.showResumePage("120000", movie.getPath(), "Movie");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_resume).getVisibility());
        activity.findViewById(R.id.btn_resume).performClick();
        assertTrue(script(activity, "huf.pal.VideoPlayer.onResumePageCallback").contains("true"));

        // Lock hides the bars and pins the orientation.
        activity.clickLockButton(null);
        ShadowLooper.idleMainLooper();
        // Pinned means the requested orientation is no longer SCREEN_ORIENTATION_UNSPECIFIED.
        assertTrue(activity.getRequestedOrientation() != android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Polls like prepared, but settles the page each round because state changes go through the
     * page. It asserts after at most 1000 rounds.
     */
    static void await(VideoPlayerController activity, PlayState state) throws InterruptedException {
        for (int i = 0; i < 1000 && activity.getCurState() != state; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            ScriptWebView.settle();
        }
        assertEquals(state, activity.getCurState());
    }

    @Test
    public void aCallPausesTheVideoWhichPlaysOnOnceTheCallEnds() throws Exception {
        File movie = video("call.wmv");
        // Media info registered for this file makes it playable.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 10));
        // Grants READ_PHONE_STATE, which call-state events normally need on Android.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        VideoPlayerController activity = startPlayer("{\"items\":[{\"filePath\":\"" + movie.getPath() + "\"}],\"index\":0}").get();
        createSurface(activity);
        prepared(activity);
        await(activity, PlayState.PLAYING);

        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(android.telephony.TelephonyManager.class));
        // A ringing call must pause playback; going back to idle must make it play on.
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
        await(activity, PlayState.PAUSED);
        phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        await(activity, PlayState.PLAYING);
    }

    @Test
    public void aVideoThatCannotPlayIsToldAndTheNextOnePlays() throws Exception {
        // Only good gets media info, so playing bad fails and the page moves on to good.
        File bad = video("bad.wmv"), good = video("good.wmv");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(good.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 10));
        VideoPlayerController activity = startPlayer("{\"items\":[{\"filePath\":\"" + bad.getPath()
                + "\"},{\"filePath\":\"" + good.getPath() + "\"}],\"index\":0}").get();
        createSurface(activity);
        // No idling is needed inside this loop because script itself idles the main looper each
        // call.
        for (int i = 0; i < 1000 && script(activity, "huf.pal.VideoPlayer.onError") == null; i++) Thread.sleep(10);
        prepared(activity);
        // The error code is shown to the user as a toast.
        assertEquals("Error code: 10001", ShadowToast.getTextOfLatestToast());
        // player.index is zero based, so "1" means the page moved to the second item.
        assertEquals("1", Page.eval(Page.webView(activity), "player.index"));
        for (int i = 0; i < 1000 && activity.getCurState() != PlayState.PLAYING; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals(PlayState.PLAYING, activity.getCurState());
    }

    @Test
    public void anMpeg2TransportStreamPlaysThroughAndroidsPlayer() throws Exception {
        // The host's part: the platform extractor finds the file's MPEG-2 video; no MPEG-2 decoder.
        File ts = video("match.ts");
        // A 720x576 MPEG-2 video track is registered with the shadow extractor for the file path,
        // with 16 bytes of sample data.
        MediaFormat mpeg2 = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG2, 720, 576);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ts.getPath()), mpeg2, new byte[16]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ts.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 10));
        VideoPlayerController activity = startPlayer("{\"items\":[{\"filePath\":\"" + ts.getPath() + "\"}],\"index\":0}").get();
        // Plays the file again directly, with the same arguments the page passes.
        activity.playVideo(ts.getPath(), ts.getPath(), "Match", 0, "false", "false", "", "");
        ShadowLooper.idleMainLooper();
        createSurface(activity);
        // Twenty milliseconds covers the registered 10 ms preparation delay.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Reads the player's private mediaPlayer wrapper and then its inner instance; its class
        // name shows which engine was chosen.
        Object wrapper = ReflectionHelpers.getField(activity.player, "mediaPlayer");
        assertEquals("MediaPlayerAdaptor", ReflectionHelpers.getField(wrapper, "mMediaPlayerInst").getClass().getSimpleName());
        assertEquals(com.torletro.player.MediaPlayerController.PlayState.PLAYING, activity.getCurState());
    }

    @Test
    @Config(shadows = {MediaFiles.Extractor.class, MediaFiles.Codec.class, MediaFiles.Speaker.class, MediaFiles.Surfaces.class})
    public void aLocalMp4PlaysThroughTheAppsOwnEngine() throws Exception {
        // KEY_DURATION is in microseconds, so 4000000 is 4 s; getDuration later reports 4000 ms.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        avc.setLong(MediaFormat.KEY_DURATION, 4000000);
        aac.setLong(MediaFormat.KEY_DURATION, 4000000);
        // MediaFiles.add registers both tracks for the file with the shadows named in @Config.
        File movie = MediaFiles.add(video("trip.mp4"), avc, aac);
        VideoPlayerController activity = startPlayer("{\"items\":[{\"filePath\":\"" + movie.getPath() + "\"}],\"index\":0}").get();
        createSurface(activity);
        activity.playVideo(movie.getPath(), movie.getPath(), "Trip", 0, "false", "false", "", "");
        ShadowLooper.idleMainLooper();
        // Up to 500 rounds of play(10), so about 5 s, for the engine's threads to reach PLAYING.
        for (int i = 0; i < 500 && activity.getCurState() != PlayState.PLAYING; i++) play(10);
        Object wrapper = ReflectionHelpers.getField(activity.player, "mediaPlayer");
        assertEquals("MediaSession2", ReflectionHelpers.getField(wrapper, "mMediaPlayerInst").getClass().getSimpleName());
        assertNotNull(script(activity, "huf.pal.VideoPlayer.onPrepared"));
        assertEquals(PlayState.PLAYING, activity.getCurState());
        assertEquals(4000, activity.getDuration());
        // 300 ms of real time must move the position past 0.
        play(300);
        assertTrue(String.valueOf(activity.getPosition()), activity.getPosition() > 0);

        // The surface goes (another app in front) and comes back: the video decoder is made anew.
        SurfaceView surface = (SurfaceView) ((CLVideoView) activity.findViewById(R.id.videoView)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Every callback hears surfaceDestroyed, as when another app comes to the front.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        play(100);
        createSurface(activity);
        play(100);

        // A seek lands on the key frame before it (one a second).
        activity.seekTo(2400);
        play(50);
        int landed = activity.getPosition();
        // With key frames one second apart, a seek to 2400 ms can only land in [2000, 2400). The
        // 50 ms of play afterwards stays below 2400.
        assertTrue(String.valueOf(landed), landed >= 2000 && landed < 2400);
        // Waits up to about 3 s for the 4 s clip to reach PLAYBACK_COMPLETED.
        for (int i = 0; i < 300 && activity.getCurState() != PlayState.PLAYBACK_COMPLETED; i++) play(10);
        assertEquals(PlayState.PLAYBACK_COMPLETED, activity.getCurState());
    }

    /** Lets the engine's threads play for ms milliseconds. */
    static void play(int ms) throws Exception {
        // Runs ms / 10 rounds of a real 10 ms sleep plus 10 ms of main-looper time; an ms below 10
        // runs no rounds.
        for (int i = 0; i < ms / 10; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void shortClipsAndStreamsKeepNoResumePoint() throws Exception {
        // No media info is registered; this test only exercises saveResumeInfo.
        File clip = video("clip.wmv");
        VideoPlayerController activity = startPlayer(
                "{\"items\":[{\"filePath\":\"" + clip.getPath() + "\"}],\"index\":0}").get();
        VideoPositionPreferences prefs = VideoPositionPreferences.getInstance(activity);
        // Same key form the player uses: path plus the file's 1024 byte length.
        String key = clip.getPath() + clip.length();

        // A duration of 600000 ms is over the minimum, so the 90000 ms point is stored.
        activity.saveResumeInfo(clip.getPath(), 600000, 90000);
        assertEquals(90000, prefs.getResumePoint(key));
        // Under the minimum duration (300 s) a clip starts over: its point is dropped.
        activity.saveResumeInfo(clip.getPath(), 120000, 60000);
        assertFalse(prefs.isRecordExist(key));

        String stream = "http://127.0.0.1:8200/live.mp4";
        activity.saveResumeInfo(stream, 600000, 90000);
        // A stream has no file to measure, so its key would carry a size of 0; no record may exist
        // under it.
        assertFalse(prefs.isRecordExist(stream + "0"));
    }
}
