/*
 * Reads Config switches either directly or by field name through reflection. It answers
 * decoder-capability questions by delegating to CLMediaCodec.NativeCodecs and
 * InsufficientLicenseException.Component.
 */
package com.torletro.media;

import java.lang.reflect.Field;

/**
 * Read access to the engine switches of {@link Config}.
 */
public final class StaticConfig {
    private StaticConfig() {}

    /**
     * Reads the boolean switch of {@link Config} with the given name; an unknown name gives def.
     */
    public static boolean getBoolean(String name, boolean def) {
        // A missing field, a non-boolean field or an instance field (read with a null target)
        // throws, and every such failure returns def.
        try {
            Field field = Config.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(null);
        } catch (Throwable t) {
            return def;
        }
    }

    public static boolean supportsDVD() {
        return Config.SUPPORT_CLDVD_ENGINE;
    }

    public static boolean supportsCLStreaming() {
        return Config.SUPPORT_CLSTREAMING_ENGINE;
    }

    /** True when the device has a decoder for MPEG-2 video. */
    public static boolean hasMPEG2Video() {
        return CLMediaCodec.NativeCodecs.canDecode(ContentType.MEDIA_MIMETYPE_VIDEO_MPEG2);
    }

    /**
     * True when the decoder for this MIME type is sold as an in-app purchase (AC3, DTS, E-AC3).
     */
    public static boolean hasInAppPurchase(String mime) {
        // For example, an AC3 MIME type gives true and an MP3 one gives false.
        return InsufficientLicenseException.Component.of(mime).isSoldInApp();
    }
}
