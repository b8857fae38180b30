/*
 * Implements a 10-band graphic equalizer for 16-bit little-endian PCM buffers from MediaCodec. The
 * constructor reads rate and channel count, and init builds a shared FilterData with per-band
 * resonator coefficients. It then restores preamp and band gains from AudioEqualizerPMPConfig and
 * hands everything to AudioEqualizerJNI. process uses the native path while it works and switches
 * to the Java filter for good once the native call throws or fails. The setters update gains under
 * the FilterData lock, push them to native code and store them; release drops the data so later
 * calls report not initialised.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioEqualizerPMP {
    private static final String TAG = "AudioEqualizerPMP";

    /**
     * Per-channel filter history in FilterData is preallocated for this many channels.
     */
    private static final int MAX_CHANNEL = 32;
    /**
     * Bytes per 16-bit sample; framesize = 2 * channels, so stereo gives 4 bytes per frame.
     */
    private static final int SAMPLE_SIZE = 2;
    private static final int MAX_BAND = 16;

    /**
     * Map keys for setBands and getBands; index i matches freqTable[i], so 31 is the key for the
     * 31.5 Hz band.
     */
    private static final Long[] freqTableLong = new Long[] {31L, 63L, 125L, 250L, 500L, 1000L, 2000L, 4000L, 8000L, 16000L };
    private static final float[] freqTable = new float[] {31.5F, 63.0F, 125.0F, 250.0F, 500.0F, 1000.0F, 2000.0F, 4000.0F, 8000.0F, 16000.0F };
    private static final int BAND_COUNT = freqTable.length;
    /**
     * Weight of the dry input in each output sample; convertdB also scales band gains by it.
     */
    private static final float IN_FACTOR = 1/4f;

    /**
     * The priority change is attempted only on the first process call.
     */
    private boolean tryIncreasePriority = true;
    /**
     * Matches android.os.Process.THREAD_PRIORITY_AUDIO.
     */
    private int processPriority = -16;

    private int rate;
    private int channels;
    private int framesize;

    private MediaFormat mf;

    /**
     * Cleared for good after any native exception or nonzero native result.
     */
    private boolean useJNI = true;

    private FilterData data;

    AudioEqualizerPMP(MediaFormat fmt) {
        Log.d(TAG, "created format:" +fmt.toString());
        mf = fmt;
        String mime = mf.getString(MediaFormat.KEY_MIME);
        rate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channels = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        framesize = SAMPLE_SIZE * channels;
        Log.d(TAG, "MIME: "+mime+ "Rate: " + rate+" Channels:"+channels);

        // Only support Raw-Audio-Format
        if (!mime.contains("raw")) {
            Log.d(TAG, "Warnning! input format is not raw.");
        }

        // The result is only logged; construction continues whether or not init succeeded.
        boolean init = init(rate);
        Log.d(TAG, "init result "+init);
    }

    public void release() {
        Log.d(TAG, "release");
        if (data != null) {
            synchronized (data) {
                data = null;
            }
        }
    }

    enum Status {
        PROCESS_OK,
        PROCESS_ERROR,
        NOT_INITIALED
    }

    /**
     * Without out, samples in in are processed in place; with out, the result is written to out.
     */
    public Status process(MediaCodec.BufferInfo info, ByteBuffer in, MediaCodec.BufferInfo outInfo, ByteBuffer out) {
        if (data == null) {
            return Status.NOT_INITIALED;
        }

        // A flat equalizer leaves the buffer unchanged when processing in place
        synchronized (data) {
            // A flat in-place pass is a no-op. When out is given, samples must still be copied, so
            // processing continues.
            if (data.flat && out == null) {
                return Status.PROCESS_OK;
            }
        }

        if (tryIncreasePriority) {
            int pri = android.os.Process.getThreadPriority(android.os.Process.myTid());
            if (pri != processPriority) {
                Log.d(TAG, "Change priority to " + processPriority);
                android.os.Process.setThreadPriority(android.os.Process.myTid(), processPriority);
            }
            tryIncreasePriority = false;
        }

        //Input Length
        int len = info.size/framesize;
        int left = (info.size % framesize);
        if (left != 0) {
            Log.w(TAG, "Warnning!!! buffer size is unexpected");
        }

        if (useJNI) {
            int reusult = 0;
            try {
                // Native code works on the backing array in place. A direct buffer makes array()
                // throw UnsupportedOperationException, which lands in the catch below.
                reusult = AudioEqualizerJNI.process(in.array(), len);
            } catch ( RuntimeException e) {
                Log.d(TAG, "JNI exception " + e);
                useJNI = false;
                // This buffer passes through unchanged; later buffers take the Java path.
                return Status.PROCESS_OK;
            }
            if (reusult == 0) {
                if (out != null) {
                    // Duplicates keep the positions of in and out untouched while info.size bytes
                    // are copied from in's position.
                    ByteBuffer src = in.duplicate();
                    src.limit(src.position() + info.size);
                    out.duplicate().put(src);
                }
                return Status.PROCESS_OK;
            } else {
                Log.w(TAG, "JNI process error "+ reusult);
                useJNI = false;
                // The error applies to this buffer only; the next call uses the Java filter.
                return Status.PROCESS_ERROR;
            }
        }

        // asShortBuffer starts at the byte buffer's current position and takes its byte order from
        // this call.
        in.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer inShort = in.asShortBuffer();
        ShortBuffer outShort;
        if (out == null) {
            // In place: each sample is read before being written back to the same index through
            // this second view.
            outShort = in.asShortBuffer();
        } else {
            out.order(ByteOrder.LITTLE_ENDIAN);
            outShort = out.asShortBuffer();
        }

        /*
         * Run Equalizer
         */

        synchronized (data) {
            for (int i = 0; i < len; i++) {
                for (int ch = 0; ch < channels; ch++) {
                    // Samples are interleaved, so successive reads cover channel 0..channels-1 of
                    // frame i.
                    float v = Raw16ToFloat(inShort.get());
                    float sum = 0;
                    for (int band = 0; band < data.band; band++) {
                        // Each band is a second-order resonator: y[n] = alpha*(x[n] - x[n-2]) +
                        // gamma*y[n-1] - beta*y[n-2]. Here x[ch][1] still holds x[n-2] because x
                        // shifts only after the band loop.
                        float v1 = data.alpha[band] * (v - data.x[ch][1])
                                + data.gamma[band] * data.y[ch][band][0]
                                - data.beta[band] * data.y[ch][band][1];

                        data.y[ch][band][1] = data.y[ch][band][0];
                        data.y[ch][band][0] = v1;
                        sum += v1 * data.bandCoeffs[band];
                    }

                    data.x[ch][1] = data.x[ch][0];
                    data.x[ch][0] = v;
                    // With all bands at 0 dB, bandCoeffs are 0, so the output is v/4 *
                    // preampCoeff. With preampCoeff 4 that is unity; with the 12 dB default it is
                    // 3.98, nearly unity.
                    sum += v * IN_FACTOR;
                    outShort.put(FloatToRaw16(sum * data.preampCoeff));
                }
            }
        }

        return Status.PROCESS_OK;
    }

    public void configure(String key, String value) {
        Log.d(TAG, "configure");
        // Keys are case-insensitive. "bands" is accepted but does nothing, and unknown keys are
        // ignored.
        if (key.equalsIgnoreCase("preset")) {
            setPreset(value);
        } else if (key.equalsIgnoreCase("preamp")) {
            // A non-numeric value throws NumberFormatException to the caller.
            setPreamp(Float.parseFloat(value));
        } else if (key.equalsIgnoreCase("bands")) {

        }
    }

    public MediaFormat getOutputFormat() {
        Log.d(TAG, "getOutputFormat");
        return mf;
    }

    /**
     * Clamps to ±20 dB and returns the band's gain above the dry path. For example, 6 dB gives
     * 10^0.3 ≈ 1.995, so 0.25 * 0.995 ≈ 0.249, while 0 dB gives 0.
     */
    private float convertdB(float dB) {
        if (dB < -20) dB = -20;
        else if (dB > 20) dB = 20;
        return (float) IN_FACTOR*((float)Math.pow(10, dB/20)-1);
    }

    public void setPreamp(float preamp) {
        Log.d(TAG, "setPreamp "+preamp);

        if (data == null) {
            Log.w(TAG,"Equlizer is not initialed yet.");
            return;
        }

        // Clamped to ±20 dB; the linear coefficient for 12 dB is 10^0.6 ≈ 3.98.
        if (preamp < -20f) preamp = -20f;
        else if (preamp > 20) preamp = 20;
        synchronized (data) {
            data.preamp = preamp;
            data.preampCoeff = (float) Math.pow(10, preamp / 20);

            if (useJNI) {
                Log.d(TAG, "JNI setAmp " + AudioEqualizerJNI.setAmp(data.bandCoeffs, data.preampCoeff));
            }

            // Stored so that the next instance's init starts from this preamp.
            AudioEqualizerPMPConfig.setPreamp(data.preamp);
        }
    }

    public float getPreamp() {
        Log.d(TAG, "getPreamp");
        if (data == null) {
            Log.w(TAG,"Equlizer is not initialed yet.");
            return 0;
        }

        synchronized (data) {
            return data.preamp;
        }
    }

    public boolean setBands(Map<Long, Float> map) {
        Log.d(TAG, "setBands "+map);
        if (data == null) {
            Log.w(TAG,"Equlizer is not initialed yet.");
            return false;
        }

        synchronized (data) {
            //Data size check
            boolean isflat = true;
            try {
                // Frequencies missing from the map leave that band's earlier gain in place and are
                // only logged.
                for (int i = 0; i < data.band; i++) {
                    final Long key = freqTableLong[i];
                    if (map.containsKey(key)) {
                        float v = map.get(key);
                        if (isflat && v != 0) {
                            isflat = false;
                        }
                        data.bandAmps[i] = v;
                        data.bandCoeffs[i] = convertdB(v);
                    } else {
                        Log.w(TAG, "setBands miss freq " + key);
                    }
                }

                Log.d(TAG, "isflat = " + isflat);
                // Lets process skip in-place buffers entirely.
                data.flat = isflat;

                if (useJNI) {
                    Log.d(TAG, "JNI setAmp " + AudioEqualizerJNI.setAmp(data.bandCoeffs, data.preampCoeff));
                }

                //Store data
                AudioEqualizerPMPConfig.setBands(map);

            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "Band count does not match!");
                return false;
            }
        }

        return true;
    }

    public Map<Long, Float> getBands() {
        if (data == null) {
            Log.w(TAG,"Equlizer is not initialed yet.");
            // Null when init never ran or after release.
            return null;
        }

        //Get Current Status
        Map<Long, Float> map = new HashMap<Long, Float>();
        // The map always holds every band frequency with its current dB gain.
        synchronized (data) {
            try {
                for (int i = 0; i < data.band; i++) {
                    map.put(freqTableLong[i], data.bandAmps[i]);
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "Band count does not match!");
            }
        }

        return map;
    }

    /**
     * The array is read in freqTable order and the gains are not stored in the config. A short
     * array throws on the first missing index, leaving the earlier bands already updated while
     * false is returned.
     */
    @Deprecated
    public boolean setBandList(float [] bandList) {
        if (data == null) {
            Log.w(TAG,"Equlizer is not initialed yet.");
            return false;
        }
        boolean res = false;
        synchronized (data) {
            //Data size check
            boolean isflat = true;
            try {
                for (int i = 0; i < data.band; i++) {
                    if (bandList[i] != 0) {
                        isflat = false;
                        data.flat = false;
                    }
                    data.bandAmps[i] = bandList[i];
                    data.bandCoeffs[i] = convertdB(bandList[i]);
                    if (useJNI) {
                        Log.d(TAG, "JNI setAmp " + AudioEqualizerJNI.setAmp(data.bandCoeffs, data.preampCoeff));
                    }
                    res = true;
                }
                data.flat = isflat;
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "Band count does not match!");
                res = false;
            }
        }

        return res;
    }

    /**
     * The bandwidth is in octaves. The loop bound 10 is the length of freqTable.
     */
    private void initCoeffs(float fSample/*samples/sec*/, float bandwidth/*Bandwidths*/) {
        float band = 10;

        float Fn = fSample / 2;

        // With bandwidth 1: bw = √2 ≈ 1.414, w1 ≈ 1.207 and w2 ≈ 0.207.
        float bw = (float) Math.pow(2, bandwidth / 2);/* Bandwidth in octave */
        float w1 = (1 + bw) / 2;
        float w2 = (float) (bw - 1) / 2;

        for (int i = 0; i < band; i++) {
            final float f = (float)freqTable[i];
            // Bands above Nyquist get zero coefficients and output nothing; at 22050 Hz, Nyquist
            // is 11025, so the 16000 band is disabled.
            if (f > Fn) {
                data.alpha[i] = 0;
                data.beta[i] = 0;
                data.gamma[i] = 0;
            } else {
                /* Normalized angular centre frequency */
                float w0 = f * 2 * (float) Math.PI / fSample;
                // wb is the centre frequency divided by bw, the band's lower edge in radians per
                // sample.
                float wb = w0 / bw;

                float sinWb = (float) Math.sin(wb);
                float D1 = (float) Math.sin(wb * w1) * (float) Math.sin(wb * w2);
                float halfSin = sinWb / 2;
                float D2 = halfSin + D1;
                data.alpha[i] = D1 / D2;
                data.beta[i] = (halfSin - D1) / D2;
                data.gamma[i] = sinWb * (float) Math.cos(w0) / D2;
            }


        }
    }

    private boolean init(int fs) {
        // A repeat init replaces all filter state; it only logs a warning.
        if (data != null) {
            Log.w(TAG, "Duplicate init occur");
        }

        data = new FilterData();
        if (data == null) return false;

        synchronized (data) {
            Log.d(TAG, "init start");

            //Initial data array
            data.band = BAND_COUNT;
            data.alpha = new float[data.band];
            data.beta = new float[data.band];
            data.gamma= new float[data.band];

            if (data.alpha == null || data.beta == null || data.gamma == null) {
                Log.e(TAG, "Failed to init equalizer. Out of memory");
                return false;
            }

            for (int i=0;i<data.band;i++) {
                data.alpha[i] = 0;
                data.beta[i] = 0;
                data.gamma[i] = 0;
            }

            data.bandAmps = new float[data.band];

            //Nutural Status for data
            data.preamp = 1;
            data.flat = true;
            // Coefficient 4 cancels the dry weight of 1/4 for unity gain until setPreamp below
            // overwrites both preamp fields.
            data.preampCoeff = 4;
            data.bandCoeffs = new float[data.band];
            if (data.bandAmps == null || data.bandCoeffs == null) {
                Log.e(TAG, "Failed to init equalizer. Out of memory");
                return false;
            }

            for (int i=0;i<data.band;i++) {
                data.bandCoeffs[i] = 0;
            }


            for (int i=0;i<MAX_CHANNEL;i++) {
                data.x[i][0] = data.x[i][1] = 0;
                for (int j=0;j<data.band;j++) {
                    data.y[i][j][0] = data.y[i][j][1] = 0;
                }
            }

            Log.d(TAG, "calculate coeffs");
            // Every band is one octave wide.
            initCoeffs(fs, 1);
        }

        //Load default value
        setPreamp(AudioEqualizerPMPConfig.getPreamp());
        // The stored preamp (12 dB by default) is always applied; band gains only if some were
        // stored earlier.
        Map<Long, Float> map = AudioEqualizerPMPConfig.getBands();
        if (map != null) setBands(map);

        if (useJNI) {
            try {
                // The earlier setAmp calls came before native init, so the gains are sent again
                // after it.
                Log.d(TAG, "Equalizer JNI init " + AudioEqualizerJNI.init(data.band, data.alpha, data.beta, data.gamma));
                Log.d(TAG, "Equalizer JNI setAmp " + AudioEqualizerJNI.setAmp(data.bandCoeffs, data.preampCoeff));
            } catch ( RuntimeException e ) {
                Log.d(TAG, "Exception when init JNI");
                useJNI = false;
            }
        }

        Log.d(TAG,"init completed");
        return true;
    }


    @Deprecated
    private void setPreset(String preset) {
        // Shaped presets use 9 dB of preamp; flat and unknown names use 12.
        float preamp = 9;
        float[] bandEQ;

        if (preset.equalsIgnoreCase("flat")) {
            bandEQ = new float[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            preamp = 12;
        } else if (preset.equalsIgnoreCase("treble")) {
            bandEQ = new float[] {0, 0, 0, 0, 0, 1, 2, 3, 4, 5};
        } else if (preset.equalsIgnoreCase("bass")) {
            bandEQ = new float[] {5, 4, 3, 2, 1, 0, 0, 0, 0, 0};
        } else if (preset.equalsIgnoreCase("pop")) {
            bandEQ = new float[] {-1.8f, -1.5f, -0.5f, 1.5f, 3.5f, 3.5f, 1.5f, 0, -1.5f, -1.8f};
        } else {
            // An unknown preset name behaves like "flat".
            bandEQ = new float[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            preamp = 12;
        }

        // setPreamp stores the preamp in the config, but setBandList does not store the band
        // gains.
        setPreamp(preamp);
        setBandList(bandEQ);

        synchronized (data) {
            String dump = preset+":: Boost="+data.preampCoeff+" Band:";

            for (int i=0;i<data.band;i++) {
                dump += data.bandCoeffs[i]+" ";
            }
            Log.d(TAG, dump);
        }
    }

    /**
     * Shared state; every read and write goes through its monitor.
     */
    class FilterData {
        int band = BAND_COUNT;
        float preamp;
        float preampCoeff;
        float [] bandAmps;
        boolean flat;
        /**
         * x[ch][0] is the last input sample and x[ch][1] the one before it.
         */
        float[][] x = new float[MAX_CHANNEL][2];
        /**
         * y[ch][band][0] and [1] are that band's last two outputs.
         */
        float[][][] y = new float[MAX_CHANNEL][MAX_BAND][2];
        float[] alpha;
        float[] beta;
        float[] gamma;
        float[] bandCoeffs;
    }

    /**
     * Converts a float sample to a 16-bit PCM value, clamping at full scale.
     */
    private static short FloatToRaw16(float value) {
        if (value >= 1.0) {
            return (short) 0x7FFF;
        }
        if (value < -1.0) {
            return (short) 0x8000;
        }
        // Scales by 32768; for example 0.5 becomes 16384.
        return (short)Math.round(value * 0x8000);

    }

    /**
     * Maps -32768 to -1.0 and 32767 to about 0.99997.
     */
    private static float Raw16ToFloat(short value) {
        final float i = 1 << 15;
        return (float)value / i;
    }
}
