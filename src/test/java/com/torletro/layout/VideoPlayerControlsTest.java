/*
 * Exercises the player's controls on top of the helpers in VideoPlayerControllerTest. playing
 * opens a registered file and waits until it plays. The tests then dispatch raw MotionEvents at
 * the touch layer, click bar and menu buttons, and reach the Android MediaPlayer through
 * reflection to fire its listeners. Page traffic is checked by counting the scripts the shadow web
 * view recorded. In one test TwoAudioTracks replaces the shadow media player; it reports three
 * tracks and records which one is selected.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.launch.ScriptWebView;
import com.torletro.launch.Screen;
import com.torletro.mediacloud.util.TimeUtils;
import com.torletro.player.MediaPlayerController.PlayState;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.widget.ControlBar;
import com.torletro.wonton.VideoPositionPreferences;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 24: the player's gestures and their tutorial, crop/letterbox, audio-track menu and previous/next. */
@RunWith(AppTestRunner.class)
public class VideoPlayerControlsTest {

    /** Opens the player on a new file of the given duration; its page plays the file. */
    static VideoPlayerController playing(String name, int duration) throws Exception {
        File movie = VideoPlayerControllerTest.video(name);
        // A preparation delay of 0 lets the player prepare as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        VideoPlayerController activity = VideoPlayerControllerTest.startPlayer(
                "{\"items\":[{\"filePath\":\"" + movie.getPath() + "\"}],\"index\":0}").get();
        VideoPlayerControllerTest.createSurface(activity);
        VideoPlayerControllerTest.prepared(activity);
        // Every caller starts from PLAYING; this fails early otherwise.
        assertEquals(PlayState.PLAYING, activity.getCurState());
        return activity;
    }

    /**
     * Follows the player's private fields mediaPlayer, mMediaPlayerInst and mPlayerInst to
     * Android's MediaPlayer. This is only meaningful when playback goes through Android's player.
     */
    static MediaPlayer androidPlayer(VideoPlayerController activity) {
        Object wrapper = ReflectionHelpers.getField(activity.player, "mediaPlayer");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(wrapper, "mMediaPlayerInst"), "mPlayerInst");
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; the event is recycled once
        // dispatched. The idle that follows runs any work the listener posted.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    /** Down, three short moves the listener counts to fix the direction, the drag, and (with up) the release. */
    private static void drag(View view, float x, float y, float dx, float dy, boolean up) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // The three small moves go 11, 12 and 13 px along the drag's sign on each axis. For dx =
        // 60, dy = 0 from x = 100 they reach 111, 112 and 113, and then 160. Without up the finger
        // stays down.
        for (int i = 11; i <= 13; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x + Math.signum(dx) * i, y + Math.signum(dy) * i);
        }
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        if (up) touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
    }

    /**
     * Counts every recorded script containing the text anywhere. Unlike script it needs no "(", so
     * it can match whole calls with their arguments.
     */
    private static int count(VideoPlayerController activity, String call) {
        ShadowLooper.idleMainLooper();
        int n = 0;
        for (String script : ((ScriptWebView) Shadow.extract(Page.webView(activity))).scripts) {
            if (script.contains(call)) n++;
        }
        return n;
    }

    @Test
    public void swipesSeekAndSetTheVolumeAndATapTogglesTheBars() throws Exception {
        VideoPlayerController activity = playing("swipe.wmv", 600000);
        // Full screen with its own bars: no action bar over the top one, no empty ad area over the bottom one.
        assertNull(activity.getActionBar());
        // The top bar's menu button must be on screen with no action bar above it.
        Screen.assertSeen(activity.findViewById(R.id.ImageButtonMenu));
        // The ad area's close button must not be showing.
        assertFalse(activity.findViewById(R.id.btn_close_ad).isShown());
        View layer = activity.findViewById(R.id.layerTouch);
        activity.seekTo(60000);
        // The page shows the new time; the frame that draws it lets the clock, and the video, go on.
        ScriptWebView.settle();
        // The position can sit anywhere in [60000, 61000) because the clock runs while the page
        // settles.
        int from = activity.getPosition();
        assertTrue(String.valueOf(from), from >= 60000 && from < 61000);

        // A swipe to the right seeks forward (a 60 px drag on the 320 px screen: 20 steps of one
        // second, two in a fast swipe), paused while dragging; the release plays on from there.
        drag(layer, 100, 200, 60, 0, false);
        assertEquals(PlayState.PAUSED, activity.getCurState());
        int target = activity.getPosition();
        assertTrue(from + " " + target, target == from + 20000 || target == from + 40000);
        // The label shows the jump as "[+" plus the formatted difference plus "]".
        assertEquals("[+" + TimeUtils.formatDuration(target - from) + "]", activity.seekTimeText.getText().toString());
        // Lifting at the drag's end point ends the seek.
        touch(layer, MotionEvent.ACTION_UP, 160, 200);
        // Twenty milliseconds lets the resumed playback run before the checks.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals(PlayState.PLAYING, activity.getCurState());
        assertTrue(activity.getPosition() >= target);

        // An upward swipe raises the music volume one step per 470/15 px; a downward one lowers it.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting from 5 makes the steps countable. Up 100 px is 100 / (470 / 15), about 3.19, so
        // 3 steps give 8. Down 70 px is about 2.23, so 2 steps give 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        drag(layer, 100, 400, 0, -100, true);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        drag(layer, 100, 100, 0, 70, true);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A tap shows hidden bars and hides shown ones.
        ControlBar top = activity.findViewById(R.id.layerTopUI);
        // Whatever the bars start as, two taps must flip them and flip them back.
        boolean shown = top.shown;
        tap(layer);
        assertEquals(!shown, top.shown);
        tap(layer);
        assertEquals(shown, top.shown);

        // Locked, a swipe does not seek and a tap offers the unlock button.
        activity.clickLockButton(null);
        int position = activity.getPosition();
        drag(layer, 100, 200, 60, 0, true);
        assertEquals(PlayState.PLAYING, activity.getCurState());
        // Staying below position + 20000 shows no seek step was applied.
        assertTrue(activity.getPosition() < position + 20000);
        tap(layer);
        assertEquals(activity.getString(R.string.Tap_to_unlock), ((TextView) activity.findViewById(R.id.textview_lock)).getText().toString());
        assertTrue(activity.findViewById(R.id.btn_unlock).isClickable());
    }

    @Test
    public void theFirstPlaysGestureTutorialReadsClearOfTheFileName() throws Exception {
        VideoPlayerController activity = playing("tutorial.wmv", 600000);
        // Reads the private gestureTutorial and its view; its first child is the tutorial's text.
        View tutorial = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "gestureTutorial"), "view");
        TextView text = (TextView) ((ViewGroup) tutorial).getChildAt(0);
        assertEquals("Swipe to seek or change volume", text.getText().toString());
        Screen.assertReadable(text);

        TextView name = activity.findViewById(R.id.layerFileName);
        assertTrue(name.getText().toString(), name.getText().toString().contains("tutorial"));
        // The file name and the tutorial text are both on screen and must not overlap.
        Screen.assertSeenApart(name, text);
    }

    @Test
    @Config(qualifiers = "land")
    public void theCropButtonFillsTheViewAndLetterboxShowsTheWholePictureAgain() throws Exception {
        // The "land" qualifier gives a wider-than-tall video view, which the check on w and h
        // confirms.
        VideoPlayerController activity = playing("crop.wmv", 600000);
        // The engine reports a 4:3 picture.
        MediaPlayer mp = androidPlayer(activity);
        // Calls the player's size listener directly with 640x480, as the engine would on a 4:3
        // picture.
        ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(mp, "mOnVideoSizeChangedListener")
                .onVideoSizeChanged(mp, 640, 480);
        ShadowLooper.idleMainLooper();
        View surface = activity.videoView.getChildAt(0);
        int w = activity.videoView.getWidth();
        int h = activity.videoView.getHeight();
        assertTrue(w > h);
        View crop = activity.findViewById(R.id.ImageButtonCrop);
        View letterbox = activity.findViewById(R.id.ImageButtonLetterbox);
        assertEquals(View.GONE, letterbox.getVisibility());

        // Whole picture: full height, bars at the sides.
        assertEquals(Math.round(h * 4 / 3.0), surface.getWidth());
        assertEquals(h, surface.getHeight());
        crop.performClick();
        ShadowLooper.idleMainLooper();
        // Cropped: full width, top and bottom cut off.
        assertEquals(w, surface.getWidth());
        assertEquals(Math.round(w * 3 / 4.0), surface.getHeight());
        // Only the button for the other mode is shown; cropping hides crop, and letterbox brings
        // crop back.
        assertEquals(View.GONE, crop.getVisibility());
        letterbox.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(h, surface.getHeight());
        assertEquals(View.VISIBLE, crop.getVisibility());
    }

    /** Android's player with a video and two audio tracks. */
    @Implements(MediaPlayer.class)
    public static class TwoAudioTracks extends ShadowMediaPlayer {
        /**
         * Static, so it outlives one test; the test resets it to -1 before use.
         */
        static int selected;

        /**
         * MediaPlayer.TrackInfo has no public constructor, so one is built by reflection from a
         * type and a format. The language is set only when given.
         */
        private static MediaPlayer.TrackInfo track(int type, String language) {
            MediaFormat format = new MediaFormat();
            if (language != null) format.setString(MediaFormat.KEY_LANGUAGE, language);
            return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
        }

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            // Index 0 is video (type 1), and 1 and 2 are audio (type 2) in English and French.
            // selectTrack gets these player indices.
            return new MediaPlayer.TrackInfo[] {track(1, null), track(2, "eng"), track(2, "fra")};
        }

        @Implementation
        protected void selectTrack(int index) {
            selected = index;
        }
    }

    @Test
    @Config(shadows = TwoAudioTracks.class)
    public void theAudioMenuSwitchesTracksAndPreviousAndCompletionGoOnThroughThePage() throws Exception {
        TwoAudioTracks.selected = -1;
        VideoPlayerController activity = playing("dubbed.wmv", 600000);
        assertTrue(activity.findViewById(R.id.ImageButtonMenu).isEnabled());
        activity.findViewById(R.id.ImageButtonMenu).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewAudioTracksMenu).getVisibility());
        RadioGroup tracks = activity.findViewById(R.id.RadioGroupAudioTrack);
        // Child 2 of the group is labelled for the French track. Clicking it must select player
        // index 2.
        TextView second = (TextView) tracks.getChildAt(2);
        assertEquals("Audio 2 (fra)", second.getText().toString());
        second.performClick();
        assertEquals(2, TwoAudioTracks.selected);
        // The resume point keeps the chosen track.
        String path = ReflectionHelpers.getField(activity, "filePath");
        activity.saveResumeInfo(path, 600000, 90000);
        // The saved track index is 1 while the player index was 2, so the resume record counts
        // among audio tracks only.
        assertEquals(1, VideoPositionPreferences.getInstance(activity).getResumeAudioTrackIndex(path, new File(path).length()));

        // Previous asks the page for the item before; the end of a clip for the next one,
        // but not after an error.
        activity.findViewById(R.id.ImageButtonPrevious).performClick();
        // Previous goes to the page as Next with "-1"; completion sends "1". Exactly one of each
        // must be sent.
        assertEquals(1, count(activity, "huf.pal.VideoPlayer.Next(\"-1\",\"true\")"));
        Shadows.shadowOf(androidPlayer(activity)).invokeCompletionListener();
        assertEquals(1, count(activity, "huf.pal.VideoPlayer.Next(\"1\",\"true\")"));
        // Fires the player's error listener with these what and extra values.
        Shadows.shadowOf(androidPlayer(activity)).invokeErrorListener(1, -1004);
        // The error is classified off the main thread.
        for (int i = 0; i < 300 && VideoPlayerControllerTest.script(activity, "huf.pal.VideoPlayer.onError") == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(VideoPlayerControllerTest.script(activity, "huf.pal.VideoPlayer.onError"));
        // Completing after the error must send no second Next("1", "true"); the count stays at 1.
        Shadows.shadowOf(androidPlayer(activity)).invokeCompletionListener();
        assertEquals(1, count(activity, "huf.pal.VideoPlayer.Next(\"1\",\"true\")"));
    }
}
