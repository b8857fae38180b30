/*
 * Builds minimal MP4 files by hand and checks that the player sends spherical ones to a VR view
 * placed beside the video view and plain ones back to the video view. It also checks that the
 * stereo mode in the metadata sets the VR player's frame layout. box writes one MP4 box.
 * sphericalVideo nests ftyp, moov (mvhd, and trak with tkhd and a uuid box carrying XML) and mdat,
 * overwriting the placeholder written by VideoPlayerControllerTest.video. layout reads back the
 * metadata the VR view's internal player was given.
 */
package com.torletro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.vr.sdk.widgets.video.VrVideoView;
import com.google.vr.sdk.widgets.video.nano.SphericalMetadataOuterClass.SphericalMetadata;
import com.torletro.launch.AppTestRunner;
import com.torletro.media.video.CLVideoView;
import com.torletro.player.MediaPlayerController.PlayState;
import com.torletro.powerdvd.PMA140804_01.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Job 47: a 360° video plays through VrVideoPlayer in the VR view over the video view. */
@RunWith(AppTestRunner.class)
public class VrVideoTest {

    /**
     * The layout is a 4-byte big-endian size counting the 8 header bytes, then the 4-character
     * type, then the body. For example, box("mdat", new byte[64]) is 72 bytes.
     */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.write(part);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // DataOutputStream adds no buffer, so out holds every byte without a flush.
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(8 + body.size());
        // writeBytes keeps the low byte of each character, which is exact for the ASCII type names
        // used here.
        data.writeBytes(type);
        body.writeTo(data);
        return out.toByteArray();
    }

    /** An MP4 whose video track carries the spherical-video uuid box. */
    private static File sphericalVideo(String name) throws Exception {
        // An empty stereo part gives XML with no stereo mode, which the layout test expects to
        // read as mono.
        return sphericalVideo(name, "");
    }

    private static File sphericalVideo(String name, String stereo) throws Exception {
        // These 16 bytes begin the uuid box's body, and the XML follows directly.
        byte[] uuid = {(byte) 0xff, (byte) 0xcc, (byte) 0x82, 0x63, (byte) 0xf8, 0x55, 0x4a, (byte) 0x93,
                (byte) 0x88, 0x14, 0x58, 0x7a, 0x02, 0x52, 0x1f, (byte) 0xdd};
        byte[] xml = ("<rdf:SphericalVideo><GSpherical:Spherical>true</GSpherical:Spherical>" + stereo
                + "</rdf:SphericalVideo>").getBytes("UTF-8");
        File file = VideoPlayerControllerTest.video(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Brand "isom" plus 4 zero bytes makes a 16-byte ftyp. mvhd and tkhd are all zero
            // bodies of 100 and 84 bytes.
            out.write(box("ftyp", "isom".getBytes("ISO-8859-1"), new byte[4]));
            out.write(box("moov", box("mvhd", new byte[100]), box("trak", box("tkhd", new byte[84]), box("uuid", uuid, xml))));
            out.write(box("mdat", new byte[64]));
        }
        return file;
    }

    @Test
    public void aSphericalVideoPlaysInTheVrViewAndAPlainOneDoesNot() throws Exception {
        File pano = sphericalVideo("pano.mp4");
        VideoPlayerController activity = VideoPlayerControllerTest.startPlayer(
                "{\"items\":[{\"filePath\":\"" + pano.getPath() + "\",\"title\":\"Pano\"}],\"index\":0}").get();

        // Plays the file again directly, with the same arguments the page passes.
        activity.playVideo(pano.getPath(), pano.getPath(), "Pano", 0, "false", "false", "", "");
        ShadowLooper.idleMainLooper();
        // The video's own text tracks load first, off the main thread.
        for (int i = 0; i < 300 && activity.getCurState() != PlayState.PLAYING; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        VrVideoView vr = (VrVideoView) activity.player.vrView;
        assertNotNull(vr);
        CLVideoView video = activity.findViewById(R.id.videoView);
        // The VR view must be visible and share the video view's parent.
        assertTrue(vr.isShown() && vr.getParent() == video.getParent());
        assertNotNull(VideoPlayerControllerTest.script(activity, "huf.pal.VideoPlayer.onPrepared"));
        assertEquals(PlayState.PLAYING, activity.getCurState());

        activity.pauseVideo();
        ShadowLooper.idleMainLooper();
        assertEquals(PlayState.PAUSED, activity.getCurState());
        activity.seekTo(90000);
        ShadowLooper.idleMainLooper();
        // Uses >= because the seek is checked after it has been applied.
        assertTrue(String.valueOf(activity.getPosition()), activity.getPosition() >= 90000);

        // The next video has no spherical metadata: the VR view goes, the video view plays it.
        File plain = VideoPlayerControllerTest.video("plain.mp4");
        activity.playVideo(plain.getPath(), plain.getPath(), "Plain", 0, "false", "false", "", "");
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // The player drops its VR view, and the view is removed from the layout.
        assertNull(activity.player.vrView);
        assertNull(vr.getParent());
    }

    @Test
    public void aTopBottomVideoIsShownInStereoAndAMonoOneInMono() throws Exception {
        File stereo = sphericalVideo("stereo.mp4", "<GSpherical:StereoMode>top-bottom</GSpherical:StereoMode>");
        File mono = sphericalVideo("mono.mp4");
        VideoPlayerController activity = VideoPlayerControllerTest.startPlayer(
                "{\"items\":[{\"filePath\":\"" + stereo.getPath() + "\"}],\"index\":0}").get();
        activity.playVideo(stereo.getPath(), stereo.getPath(), "Stereo", 0, "false", "false", "", "");
        assertEquals(2, layout(activity));
        activity.playVideo(mono.getPath(), mono.getPath(), "Mono", 0, "false", "false", "", "");
        assertEquals(1, layout(activity));
    }

    /** The frame layout the VR view's player took from the options (1 mono, 2 over-under). */
    private static int layout(VideoPlayerController activity) {
        // Twenty milliseconds of looper time lets the VR view load the new file before reading.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // Reads the VR view's private player and calls its getMetadata by reflection to get the
        // frame layout mode.
        Object internal = ReflectionHelpers.getField(activity.player.vrView, "player");
        return ((SphericalMetadata) ReflectionHelpers.callInstanceMethod(internal, "getMetadata")).frameLayoutMode;
    }
}
