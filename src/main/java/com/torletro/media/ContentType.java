/*
 * Holds MIME type strings for audio, video, container and text formats. getCanonicalType folds
 * alternative AC3 and DTS names onto the constants here. Some strings repeat: H.263 video and the
 * 3GPP container are both "video/3gpp", so a check against that string cannot tell them apart.
 */
package com.torletro.media;

public final class ContentType {
    // Audio
    public static final String MEDIA_MIMETYPE_AUDIO_RAW = "audio/raw";
    public static final String MEDIA_MIMETYPE_AUDIO_MPEG = "audio/mpeg";
    public static final String MEDIA_MIMETYPE_AUDIO_MPEG_LAYER_I = "audio/mpeg-L1";
    public static final String MEDIA_MIMETYPE_AUDIO_MPEG_LAYER_II = "audio/mpeg-L2";
    /**
     * Same string as Android's MediaFormat.MIMETYPE_AUDIO_AAC.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_AAC = "audio/mp4a-latm";
    public static final String MEDIA_MIMETYPE_AUDIO_AAC_ADTS = "audio/aac-adts";
    public static final String MEDIA_MIMETYPE_AUDIO_QCELP = "audio/qcelp";
    public static final String MEDIA_MIMETYPE_AUDIO_VORBIS = "audio/vorbis";
    public static final String MEDIA_MIMETYPE_AUDIO_G711_ALAW = "audio/g711-alaw";
    public static final String MEDIA_MIMETYPE_AUDIO_G711_MLAW = "audio/g711-mlaw";
    public static final String MEDIA_MIMETYPE_AUDIO_RA_144 = "audio/ra-144";
    public static final String MEDIA_MIMETYPE_AUDIO_RA_288 = "audio/ra-288";
    /**
     * AMR narrowband uses the plain "audio/3gpp" string, matching
     * MediaFormat.MIMETYPE_AUDIO_AMR_NB.
     */
    public static final String MEDIA_MIMETYPE_AUDIO_AMR_NB = "audio/3gpp";
    public static final String MEDIA_MIMETYPE_AUDIO_AMR_WB = "audio/amr-wb";
    public static final String MEDIA_MIMETYPE_AUDIO_COOK = "audio/cook";
    public static final String MEDIA_MIMETYPE_AUDIO_RALF = "audio/ralf";
    public static final String MEDIA_MIMETYPE_AUDIO_WMA = "audio/x-ms-wma";
    public static final String MEDIA_MIMETYPE_AUDIO_ALAC = "audio/alac";
    public static final String MEDIA_MIMETYPE_AUDIO_MONKEYS = "audio/x-monkeys-audio";
    public static final String MEDIA_MIMETYPE_AUDIO_AC3 = "audio/ac3";
    public static final String MEDIA_MIMETYPE_AUDIO_DTS = "audio/dts";
    public static final String MEDIA_MIMETYPE_AUDIO_EAC3 = "audio/eac3";
    public static final String MEDIA_MIMETYPE_AUDIO_FLAC = "audio/flac";

    // Video
    public static final String MEDIA_MIMETYPE_VIDEO_RAW = "video/raw";
    public static final String MEDIA_MIMETYPE_VIDEO_MPEG4 = "video/mp4v-es";
    public static final String MEDIA_MIMETYPE_VIDEO_H263 = "video/3gpp";
    public static final String MEDIA_MIMETYPE_VIDEO_AVC = "video/avc";
    /**
     * The VP8 string, the same as MediaFormat.MIMETYPE_VIDEO_VP8.
     */
    public static final String MEDIA_MIMETYPE_VIDEO_VPX = "video/x-vnd.on2.vp8";
    public static final String MEDIA_MIMETYPE_VIDEO_MPEG2 = "video/mpeg2";
    public static final String MEDIA_MIMETYPE_VIDEO_RV10 = "video/rv10";
    public static final String MEDIA_MIMETYPE_VIDEO_RV20 = "video/rv20";
    public static final String MEDIA_MIMETYPE_VIDEO_RV30 = "video/rv30";
    public static final String MEDIA_MIMETYPE_VIDEO_RV40 = "video/rv40";

    // Container
    public static final String MEDIA_MIMETYPE_CONTAINER_MPEG4 = "video/mp4";
    public static final String MEDIA_MIMETYPE_CONTAINER_MATROSKA = "video/x-matroska";
    public static final String MEDIA_MIMETYPE_CONTAINER_AVI = "video/avi";
    public static final String MEDIA_MIMETYPE_CONTAINER_MPEG2TS = "video/mp2ts";
    public static final String MEDIA_MIMETYPE_CONTAINER_MPEG2PS = "video/mp2p";
    public static final String MEDIA_MIMETYPE_CONTAINER_MPEGTTS = "video/vnd.dlna.mpeg-tts";
    public static final String MEDIA_MIMETYPE_CONTAINER_3GPP = "video/3gpp";
    public static final String MEDIA_MIMETYPE_CONTAINER_WAV = "audio/wav";
    public static final String MEDIA_MIMETYPE_CONTAINER_DTCP = "application/x-dtcp1";
    public static final String MEDIA_MIMETYPE_CONTAINER_OGG = "application/ogg";

    // Text
    public static final String MEDIA_MIMETYPE_TEXT_3GPP = "text/3gpp-tt";
    public static final String MEDIA_MIMETYPE_TEXT_SUBRIP = "application/x-subrip";
    public static final String MEDIA_MIMETYPE_TEXT_SSA = "application/x-ssa";
    public static final String MEDIA_MIMETYPE_TEXT_ASS = "application/x-ass";
    public static final String MEDIA_MIMETYPE_TEXT_SAMI = "application/sami";

    /**
     * Maps "audio/x-ms-ac3" to "audio/ac3", and both "audio/vnd.dts" and "audio/vnd.dts.hd" to
     * "audio/dts". Every other value, including null, is returned unchanged.
     */
    public static String getCanonicalType(String mime) {
        if ("audio/x-ms-ac3".equals(mime)) {
            return MEDIA_MIMETYPE_AUDIO_AC3;
        } else if ("audio/vnd.dts".equals(mime) || "audio/vnd.dts.hd".equals(mime)) {
            return MEDIA_MIMETYPE_AUDIO_DTS;
        } else {
            return mime;
        }
    }

    /**
     * Private, so the class only serves its constants and static method.
     */
    private ContentType() {}
}
