/*
 * Build-time feature switches: final flags for the engines and mutable static flags for optional
 * codecs and the equalizer.
 */
package com.torletro.media;

public final class Config {
	static final boolean DEBUG_DEPRECATED_SURFACE_RENDERING = false;

    public static final boolean SUPPORT_CLDVD_ENGINE = false;
    public static final boolean SUPPORT_CLSTREAMING_ENGINE = true;
    
    /**
     * Not final, so these can be changed at run time.
     */
    public static boolean HAVE_MONKEYS = true;
    public static boolean HAVE_REAL_CODEC = true;
    public static boolean HAVE_AC3 = true;
    public static boolean HAVE_ALAC = true;
    public static boolean HAVE_DTS = true;
    public static boolean HAVE_EAC3 = false;
    public static boolean HAVE_MP3 = true;
    public static boolean HAVE_EQUALIZER = true;
}
