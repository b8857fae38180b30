/*
 * Shadows for MediaExtractor, MediaCodec, AudioTrack and SurfaceView, so media code can run in the
 * host JVM. A test first calls add, which records a file's track formats in a static map and
 * registers a matching audio decoder. The Extractor shadow then serves synthetic samples from that
 * map, 20 ms apart up to each track's KEY_DURATION. The Speaker shadow sleeps for the real playing
 * time of each write and posts position events. Surfaces gives a view one holder with a fixed
 * surface. The map is shared by every Extractor and cleared by its resetter between tests.
 */
package com.torletro.launch;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's media parser, decoders, speaker and video surface, which a device has and Robolectric
 * does not (a test names these shadows in its {@code @Config}). The parser finds the tracks a test
 * gave a file ({@link #add}): one sample every 20 ms of its duration, a key frame every second for
 * video; the decoders (ShadowMediaCodec's, an audio sample giving 20 ms of PCM) carry a name; the
 * speaker plays in real time; a video view's surface is valid.
 */
public final class MediaFiles {
    private static final long SAMPLE_US = 20000;
    private static final long KEY_US = 1000000;
    /**
     * Maps an absolute path to the formats add() gave it.
     */
    private static final Map<String, List<MediaFormat>> files = new HashMap<>();

    private MediaFiles() {
    }

    /** Writes the file and lets the parser find these tracks in it (each with KEY_DURATION). */
    public static File add(File file, MediaFormat... tracks) throws Exception {
        // The file is created empty; only its path matters, since the parser reads formats from
        // the map.
        file.getParentFile().mkdirs();
        new java.io.FileOutputStream(file).close();
        List<MediaFormat> list = new ArrayList<>();
        for (MediaFormat track : tracks) {
            list.add(track);
            if (track.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                // 20 ms of 16-bit PCM for each sample.
                int pcm = track.getInteger(MediaFormat.KEY_SAMPLE_RATE) / 50 * track.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2;
                // Each input yields pcm zero bytes, whatever the input holds.
                ShadowMediaCodec.addDecoder(track.getString(MediaFormat.KEY_MIME), new ShadowMediaCodec.CodecConfig(64, pcm,
                        (in, out) -> out.put(new byte[pcm])));
            }
        }
        files.put(file.getAbsolutePath(), list);
        return file;
    }

    /** The platform parser over the tracks given to {@link #add}. */
    @Implements(MediaExtractor.class)
    public static class Extractor {
        private List<MediaFormat> tracks = new ArrayList<>();
        private final List<Integer> selected = new ArrayList<>();
        private long[] next = new long[0];

        @Implementation
        protected void setDataSource(String path) {
            tracks = files.getOrDefault(new File(path.replaceFirst("^file://", "")).getAbsolutePath(), tracks);
            next = new long[tracks.size()];
        }

        @Implementation
        protected void setDataSource(String path, Map<String, String> headers) {
            setDataSource(path);
        }

        @Implementation
        protected void setDataSource(FileDescriptor fd) {
        }

        @Implementation
        protected final int getTrackCount() {
            return tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            // The caller gets a copy, so its changes cannot alter the stored format.
            return new MediaFormat(tracks.get(index));
        }

        @Implementation
        protected void selectTrack(int index) {
            // Selecting twice keeps one entry.
            if (!selected.contains(index)) selected.add(index);
        }

        @Implementation
        protected void unselectTrack(int index) {
            // The cast makes this List.remove(Object); with an int it would remove by position.
            selected.remove((Integer) index);
        }

        private boolean video(int track) {
            return tracks.get(track).getString(MediaFormat.KEY_MIME).startsWith("video/");
        }

        /** The selected track whose next sample comes first, or -1 at the end. */
        @Implementation
        protected int getSampleTrackIndex() {
            int first = -1;
            for (int track : selected) {
                // A track past its duration drops out, and a tie keeps the earlier-selected track:
                // audio and video both at 40000 give whichever was selected first.
                if (next[track] < tracks.get(track).getLong(MediaFormat.KEY_DURATION)
                        && (first < 0 || next[track] < next[first])) first = track;
            }
            return first;
        }

        @Implementation
        protected long getSampleTime() {
            int track = getSampleTrackIndex();
            return track < 0 ? -1 : next[track];
        }

        @Implementation
        protected int getSampleFlags() {
            int track = getSampleTrackIndex();
            // Audio samples are always sync; video samples are sync only on whole seconds, so 1 of
            // every 50 samples is a key frame.
            return track >= 0 && (!video(track) || next[track] % KEY_US == 0) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Writes 16 zero bytes at offset without moving on; advance does that.
            if (getSampleTrackIndex() < 0) return -1;
            buffer.position(offset);
            buffer.put(new byte[16]);
            return 16;
        }

        @Implementation
        protected boolean advance() {
            int track = getSampleTrackIndex();
            // Only the current track moves forward by 20 ms; the result says whether any selected
            // track still has a sample.
            if (track >= 0) next[track] += SAMPLE_US;
            return getSampleTrackIndex() >= 0;
        }

        /** Each selected track goes to its sample at or before timeUs; a video track to a key frame. */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            for (int track : selected) {
                long step = video(track) ? KEY_US : SAMPLE_US;
                // Rounds down to the step; negative times become 0. For video at 1300000 this
                // gives 1000000; NEXT_SYNC moves it to 2000000; CLOSEST_SYNC keeps it, since
                // 300000 is not more than half a step. Audio lands on 1300000 exactly.
                long at = Math.max(0, timeUs) / step * step;
                if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC && at < timeUs
                        || mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && timeUs - at > step / 2) at += step;
                // No clamp to duration: a seek past the end leaves the track with no samples.
                next[track] = at;
            }
        }

        @Implementation
        protected void release() {
        }

        @Resetter
        public static void reset() {
            files.clear();
        }
    }

    /** A decoder as ShadowMediaCodec passes data through, named as a device's decoders are. */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        private String name;

        @Override
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            // With nameIsType, audio/mp4a-latm as a decoder is named
            // c2.host.audio.mp4a-latm.decoder; a given name is kept as is.
            this.name = nameIsType ? "c2.host." + name.replace('/', '.') + (encoder ? ".encoder" : ".decoder") : name;
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation
        protected String getCanonicalName() {
            return name;
        }
    }

    /**
     * The speaker: a write takes as long as its audio plays (the track's buffer is kept full), and
     * the track tells its listener of each played period, as a device's does.
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private long frames;
        private int period;

        @Implementation
        protected int native_set_pos_update_period(int updatePeriod) {
            // The period, in frames, is used by native_write_byte to post events.
            period = updatePeriod;
            return 0;
        }

        @Override
        @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            int written = super.native_write_byte(data, offset, size, format, blocking);
            int rate = track.getSampleRate();
            long before = frames;
            // Frames assume 16-bit samples: bytes divided by 2 per channel.
            frames += written / (2 * track.getChannelCount());
            try {
                // Blocks for the audio's play time: 3528 bytes of 44100 Hz stereo are 882 frames,
                // which sleeps 20 ms.
                Thread.sleep((frames - before) * 1000 / rate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // One native event is posted per period boundary crossed by this write. With a period
            // of 441, a first write to frame 882 posts events for boundaries 0 and 1, and the next
            // write to 1764 posts events for 2 and 3; with no period set, none are posted.
            for (long at = period > 0 ? before / period : 0; period > 0 && at < frames / period; at++) {
                ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<>(track)), ClassParameter.from(int.class, 4),
                        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
            }
            return written;
        }
    }

    /** A surface view whose holder hands out a valid surface once created. */
    @Implements(SurfaceView.class)
    public static class Surfaces extends ShadowSurfaceView {
        /**
         * One holder per view, so getHolder and getFakeSurfaceHolder return the same object and
         * surface.
         */
        private final Holder holder = new Holder();

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }

        static class Holder extends FakeSurfaceHolder {
            /**
             * Created once per holder, so every caller gets the same surface.
             */
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        }
    }
}
