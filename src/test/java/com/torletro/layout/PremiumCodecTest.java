/*
 * Checks the video player's DTS licence path. DTS stays off in the preferences and the config,
 * opening a DTS decoder throws, and a licence error for the DTS component brings up an offer
 * dialog. Clicking that dialog's Upgrade button leaves DTS off. The first test raises the error
 * itself, through the Android media player that the player wraps. The second builds an MKV with
 * AVC and DTS tracks through the MediaFiles shadows and lets playback find the DTS track. text
 * finds views in the dialog by the start of their text.
 */
package com.torletro.layout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.MediaFiles;
import com.torletro.media.CLMediaCodec;
import com.torletro.media.Config;
import com.torletro.media.InsufficientLicenseException;
import com.torletro.wonton.VideoPositionPreferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 25: the billing stand-in's inventory holds no purchase, so DTS stays off; a DTS track
 * (the engine's licence error 5204) offers the purchase, whose flow ends unpaid.
 */
@RunWith(AppTestRunner.class)
public class PremiumCodecTest {

    @Test
    public void dtsTrackOffersThePurchaseWhichEndsUnpaidAndDtsStaysOff() throws Exception {
        File movie = VideoPlayerControllerTest.video("concert.wmv");
        // Registers a 60000 ms duration and a preparation delay of 10 for this path, so that the
        // shadow player can prepare the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 10));
        VideoPlayerController activity = VideoPlayerControllerTest.startPlayer(
                "{\"items\":[{\"filePath\":\"" + movie.getPath() + "\"}],\"index\":0}").get();
        // Here playVideo runs before the surface is created; the second test does it the other way
        // round.
        activity.playVideo(movie.getPath(), movie.getPath(), "Concert", 0, "false", "false", "", "");
        ShadowLooper.idleMainLooper();
        VideoPlayerControllerTest.createSurface(activity);
        ShadowLooper.idleMainLooper();

        assertFalse(VideoPositionPreferences.getInstance(activity).isDTSEnable());
        assertFalse(Config.HAVE_DTS);
        // The decoder request must throw InsufficientLicenseException. Reaching the next line
        // means the decoder opened, and the test fails on purpose.
        try {
            CLMediaCodec.createDecoderByType("audio/vnd.dts.hd");
            throw new AssertionError("the DTS decoder opened unpaid");
        } catch (InsufficientLicenseException expected) {
        }

        // The engine reports the unlicensed DTS track (MediaSession2 does so once it has a
        // surface, which Robolectric's holder never gives), here through Android's player.
        Object wrapper = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "player"), "mediaPlayer");
        // Reaches the Android MediaPlayer through the activity's player, its mediaPlayer field,
        // mMediaPlayerInst and mPlayerInst. Renaming any of these fields breaks the test.
        Object adaptor = ReflectionHelpers.getField(wrapper, "mMediaPlayerInst");
        android.media.MediaPlayer mp = ReflectionHelpers.getField(adaptor, "mPlayerInst");
        // The extra value is DTS's ordinal in the exception's Component enum, so reordering that
        // enum changes what is sent.
        org.robolectric.Shadows.shadowOf(mp).invokeErrorListener(5204,
                InsufficientLicenseException.Component.DTS.ordinal());
        ShadowLooper.idleMainLooper();

        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        assertTrue(offer.isShowing());
        // Matching is by prefix, so the message and the button only have to begin with these
        // words.
        assertNotNull(text(offer.getWindow().getDecorView(), "DTS audio"));
        Button upgrade = (Button) text(offer.getWindow().getDecorView(), "Upgrade");
        assertNotNull(upgrade);
        upgrade.performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(VideoPositionPreferences.getInstance(activity).isDTSEnable());
        assertFalse(Config.HAVE_DTS);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {MediaFiles.Extractor.class, MediaFiles.Codec.class, MediaFiles.Speaker.class, MediaFiles.Surfaces.class})
    public void aPlainDtsTrackInAnMkvOffersThePurchase() throws Exception {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);
        MediaFormat dts = MediaFormat.createAudioFormat("audio/vnd.dts", 48000, 6);
        // MediaFormat durations are in microseconds: 60000000 is 60 s, the same length as the
        // first test's 60000 ms.
        avc.setLong(MediaFormat.KEY_DURATION, 60000000);
        dts.setLong(MediaFormat.KEY_DURATION, 60000000);
        File movie = MediaFiles.add(VideoPlayerControllerTest.video("concert.mkv"), avc, dts);
        VideoPlayerController activity = VideoPlayerControllerTest.startPlayer(
                "{\"items\":[{\"filePath\":\"" + movie.getPath() + "\"}],\"index\":0}").get();
        VideoPlayerControllerTest.createSurface(activity);
        activity.playVideo(movie.getPath(), movie.getPath(), "Concert", 0, "false", "false", "", "");
        Dialog offer = null;
        // Each of up to 500 rounds calls play(10) and then takes the newest dialog. Checking for
        // the DTS text keeps an unrelated dialog from ending the wait.
        for (int i = 0; i < 500 && (offer == null || text(offer.getWindow().getDecorView(), "DTS audio") == null); i++) {
            VideoPlayerControllerTest.play(10);
            offer = ShadowDialog.getLatestDialog();
        }
        assertNotNull(text(offer.getWindow().getDecorView(), "DTS audio"));
        ((Button) text(offer.getWindow().getDecorView(), "Upgrade")).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Config.HAVE_DTS);
    }

    static TextView text(View view, String prefix) {
        // Searches depth first, checking a view before its children and the children in index
        // order. The first TextView whose text starts with the prefix is returned, and a Button
        // matches too, since it is a TextView. The result is null when nothing matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
