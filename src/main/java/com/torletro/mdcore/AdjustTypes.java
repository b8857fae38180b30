/*
 * Loads the photoex native library and defines the adjustment kinds whose ordinals are passed to
 * native code.
 */
package com.torletro.mdcore;

public final class AdjustTypes
{
    static
    {
        System.loadLibrary("photoex");
    }

    public enum AdjustType {
        eWhiteBalance, eContrast, eBrightness, eFixLighting, eFixAll
    };
}
