package com.torletro.faceme;

import android.content.Context;
import android.support.annotation.Keep;

import java.io.File;

/**
 * <p>The license manager to get license for FaceME SDK</p>
 */
public final class LicenseManager {
    static {
        // This is the FaceME JNI library entry
        System.loadLibrary("FaceMESDK_jni");
    }

    /**
     * This keeps the Context for its whole lifetime so that initialize can build the paths.
     */
    private Context context = null;
    /**
     * The final long is set only in the constructor, and it is used only through
     * nativeReleaseInstance.
     */
    @SuppressWarnings({"JniMissingFunction", "unused"})
    @Keep
    private final long nativeLicense;

    /**
     * The constructor of LicenseManager.
     *
     * @param context Android context
     */
    public LicenseManager(Context context) {
        // The context must be non-null, because initialize dereferences it.
        this.context = context;
        // Create the native license instance
        nativeLicense = this.nativeCreateInstance();
    }

    /**
     * Finalize instance
     */
    public final void finalize() {
        // Release the engine in the case user forget to release the resources.
        this.release();

        // Release the native instance
        this.nativeReleaseInstance(this.nativeLicense);
    }

    /**
     * Verify license with a token.
     *
     * @param token License token
     * @return true successful. Otherwise failed.
     */
    public final boolean initialize(byte[] token) {
        // Run this after FREngine.setupEnvironment so the model folder already exists.
        String modelPath = null;
        String appDataPath = null;
        String appCachePath = null;

        appDataPath = context.getFilesDir().getAbsolutePath();
        // This must match FREngine.MODEL_DIR and the getFilesDir() path, because both classes
        // point the native side at the same models.
        modelPath = appDataPath + File.separator + "faceme_model";
        appCachePath = context.getCacheDir().getAbsolutePath();

        // Any negative code means failure, for example LICENSE_FAIL (-13) or LICENSE_EXPIRED
        // (-14).
        return checkReturnCode(nativeInitialize(modelPath, appDataPath, appCachePath, token));
    }

    /**
     * Release resource.
     */
    public final void release() {
        nativeFinalize();
    }

    /**
     * Register the license.
     *
     * @return The native result code.
     */
    public final int registerLicense() {
        // This returns the raw native code, not a boolean; 0 or above means success.
        return nativeRegisterLicense();
    }

    // Return true if code >= 0
    private static boolean checkReturnCode(long code) {
        return code >= 0;
    }

    // Native Methods for JNI (DO NOT CHANGE METHOD NAME)
    // ======================================================
    private native long nativeCreateInstance();

    private native int nativeReleaseInstance(long nativeLicense);

    private native int nativeInitialize(String modelPath, String dataPath, String cachePath, byte[] token);

    private native int nativeRegisterLicense();

    private native int nativeFinalize();
}
