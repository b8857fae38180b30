package com.torletro.faceme;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * <p>The facial recognition(FR) engine for processing
 * various of facial recognition operations.</p>
 */
public class FREngine {
    static {
        // This is the FaceME JNI library entry
        System.loadLibrary("FaceMESDK_jni");
    }

    /**
     * TAG is shared with Utils for its log output.
     */
    public static final String TAG = "FREngine";
    /**
     * This is both the asset folder name and the subfolder of getFilesDir() that the models are
     * copied into; LicenseManager builds the same path from the literal "faceme_model".
     */
    static final String MODEL_DIR = "faceme_model";

    /**
     * The initialized flag is never read or written anywhere in this class.
     */
    private volatile boolean initialized = false;
    private volatile boolean released = false;
    private final Object LOCK = new Object();

    // Create the native engine instance.
    @Keep
    private final long nativeEngine = nativeCreateInstance();

    /**
     * The constructor of FREngine.
     */
    public FREngine() {
    }

    // Get the directory to store necessary app data files
    private String getAppDataDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    // Get the cache directory of app
    private String getAppCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    // Copy all models from assets folder to data files
    private String copyModelsFromAssetsIfNeed(Context context) {
        // The method returns null when the copy throws, which tells setupEnvironment to fail.
        String modelPath = null;
        AssetManager assetManager = context.getAssets();
        File dataDir = new File(context.getFilesDir().getPath());
        String outputDir = dataDir.getPath() + File.separator + MODEL_DIR;

        try {
            // The copy happens only when the signature.txt in the assets differs from the one
            // already copied, so a later launch does not copy again.
            Utils.replaceFolderIfNeeded(assetManager, MODEL_DIR, dataDir);
            modelPath = outputDir;
        } catch (Exception error) {
            // The exception is only logged; the caller learns of the failure solely through the
            // null return.
            Log.e(TAG, "Copy assets error" + error);
        }

        return modelPath;
    }

    /**
     * finalize runs on the finalizer thread, at an unknown time or not at all. release() must come
     * before nativeReleaseInstance so that the engine is finalized while its instance still
     * exists.
     */
    @Override
    public void finalize() {
        // release the engine in the case user forget to release the resources.
        release();

        // release the native instance
        nativeReleaseInstance(nativeEngine);
    }

    /**
     * To setup all environment settings, such as the path of models.
     *
     * @param context The Android context instance.
     * @return Return the setup is success or not.
     */
    public boolean setupEnvironment(Context context) {
        // Call this before init; it copies the models to disk and gives the native side the model,
        // data and cache paths.
        boolean isReturnCodeOK = false;

        String modelPath = copyModelsFromAssetsIfNeed(context);
        if (modelPath == null) {
            return false;
        }

        // The data and cache paths must match the ones LicenseManager.initialize builds from the
        // same Context.
        isReturnCodeOK = checkReturnCode(nativeSetupEnvironment(modelPath, getAppDataDir(context), getAppCacheDir(context)));

        return isReturnCodeOK;
    }

    /**
     * Initialize all necessary resources attended with the optimized parameters for your own face database.
     *
     * @param extractModel The type of extract model.
     * @param expectedPerson Expected number of people to register.
     * @param expectedImage Expected number of images each person.
     * @return Return the initialization is success or not.
     */
    public boolean init(@ExtractModel.EExtractModel int extractModel, int expectedPerson, int expectedImage) {
        boolean isReturnCodeOK = false;

        // Any negative native code makes this return false, so the specific ReturnCode is lost.
        isReturnCodeOK = checkReturnCode(nativeInitialize(extractModel, expectedPerson, expectedImage));

        return isReturnCodeOK;
    }

    /**
     * Release FREngine. become invalid after called.
     */
    public void release() {
        // This may be called twice, once explicitly and once from finalize; only the first call finalizes.
        synchronized (LOCK) {
            if (released) {
                return;
            }
            released = true;
            nativeFinalize();
        }
    }

    /**
     * Get the all threshold setting at each level.
     *
     * @return Return all threshold values.
     */
    public FaceMeFeatureInfo getFeatureInfo() {
        // Each threshold field corresponds to one PrecisionLevel constant.
        return nativeGetFeatureInfo();
    }

    /**
     * Adjust the strength for recognition (define the strategy for compare feature) for FaceME.
     *
     * @param level The strength level for recognition, {@link PrecisionLevel.EPrecisionLevel} .
     * @return Return this operation is success or not.
     */
    public boolean setPrecisionLevel(@PrecisionLevel.EPrecisionLevel int level) {
        boolean isReturnCodeOK = false;

        isReturnCodeOK = checkReturnCode(nativeSetPrecisionLevel(level));

        return isReturnCodeOK;
    }

    /**
     * Set a property.
     *
     * @param key property name
     * @param value property value
     * @return Return this operation is success or not.
     */
    public boolean setProperty(@NonNull String key, @NonNull Object value) {
        boolean isReturnCodeOK = false;

        // The value is passed as an Object, and the native side decides which types each key
        // accepts.
        isReturnCodeOK = checkReturnCode(nativeSetProperty(key, value));

        return isReturnCodeOK;
    }


    /**
     * Get a property.
     *
     * @param key property name
     * @return Returns the property value
     */
    public Object getProperty(@NonNull String key) {
        return nativeGetProperty(key);
    }

    /**
     * Set a detect option.
     *
     * @param option The detect option, {@link DetectOption.EDetectOption}.
     * @param value  The value need set.
     * @return Return this operation is success or not.
     */
    public boolean setDetectOption(@DetectOption.EDetectOption int option, int value) {
        boolean isReturnCodeOK = false;

        // The value meaning depends on the option: a width for the face-width options, or a
        // constant from DetectSpeedLevel or ResultOrder.
        isReturnCodeOK = checkReturnCode(nativeSetDetectOption(option, value));

        return isReturnCodeOK;
    }

    /**
     * Get a detect option.
     *
     * @param option The detect option, {@link DetectOption.EDetectOption}.
     * @return Return the detect option
     */
    public int getDetectOption(@NonNull DetectOption option) {
        // Unlike setDetectOption, this method takes the DetectOption wrapper rather than a raw
        // int.
        return nativeGetDetectOption(option.getValue());
    }

    /**
     * Recognize a list of images.
     *
     * @param imageList list of the input images.
     * @param config    config to get the value {@link ExtractConfig}
     * @param faceMeID  the face id
     * @return Return recognition result
     */
    public int recognize(@NonNull List<Bitmap> imageList, @NonNull ExtractConfig config, long faceMeID) {
        // The raw native int is returned unchanged, with no checkReturnCode applied.
        return nativeRecognize(imageList, config, faceMeID);
    }

    /**
     * This function acquires a face information.
     *
     * @param faceMeID The face id of acquired face.
     * @return Return acquired face attribute.
     */
    public FaceAttribute getFaceAttribute(long faceMeID) {
        return nativeGetFaceAttribute(faceMeID);
    }

    /**
     * This function add an image to FaceME engine with a name.
     *
     * @param image The input image.
     * @param faceMeID The face id of acquired face.
     * @param name The specify name of this image.
     * @return Return the native result.
     */
    public long addNewFace(@NonNull Bitmap image, long faceMeID, @NonNull String name) {
        // The native long is returned without checkReturnCode, so the caller must interpret
        // negative values.
        return nativeAddNewFace(image, faceMeID, name);
    }

    /**
     * This function computes the similarity of two input faceV.
     *
     * @param faceV1 The face feature vector to compare.
     * @param faceV2 The face feature vector to compare.
     * @return Return the similarity of two input vectors.
     */
    public float compareFaceFeature(FeatureVector faceV1, FeatureVector faceV2) {
        return nativeCompareFaceFeature(faceV1, faceV2);
    }

    /**
     * This function acquires a face feature.
     *
     * @param faceMeID The face id of acquired face.
     * @return Return acquired face feature.
     */
    public FaceFeature getFaceFeature(long faceMeID) {
        return nativeGetFaceFeature(faceMeID);
    }

    /**
     * This function get total person count.
     *
     * @return Return total person count.
     */
    public long getTotalPersonCount() {
        return nativeGetTotalPersonCount();
    }

    /**
     * This function get Person Name .
     *
     * @param faceMeID The face id of acquired face.
     * @return Return The name of the face which added before.
     */
    public String getPersonName(int faceMeID) {
        // The int faceMeID is widened to long for the native call.
        return nativeGetPersonName(faceMeID);
    }

    /**
     * This function get the image list by Name .
     *
     * @param name The name of the face which added before.
     * @return Return the image info list of the face which added before.
     */
    public
    @NonNull
    List<ImageInfo> getFaceListByName(@NonNull String name) {
        return nativeGetFaceListByName(name);
    }

    /**
     * This function get face image from image info .
     *
     * @param imageInfo image info of specify face image.
     * @return Return the image of the specify image info.
     */
    public Bitmap getFaceImage(@NonNull ImageInfo imageInfo) {
        return nativeGetFaceImage(imageInfo);
    }

    /**
     * This function removes a face.
     *
     * @param imageId id of the face to remove.
     * @return Return this operation is success or not.
     */
    public boolean removeFace(long imageId) {
        boolean isReturnCodeOK = false;

        // Removes by imageId, the same kind of argument as removeFaceByImage, but goes through a
        // different native entry point.
        isReturnCodeOK = checkReturnCode(nativeRemoveFace(imageId));

        return isReturnCodeOK;
    }

    /**
     * This function removes a face by image id.
     *
     * @param imageId image id of specify face image.
     * @return Return this operation is success or not.
     */
    public boolean removeFaceByImage(long imageId) {
        boolean isReturnCodeOK = false;

        isReturnCodeOK = checkReturnCode(nativeRemoveFaceByImage(imageId));

        return isReturnCodeOK;
    }

    /**
     * This function modifies the face data of a face id.
     *
     * @param faceId face id of specify face.
     * @return Return this operation is success or not.
     */
    public boolean modifyFaceData(long faceId, @NonNull ExtractConfig config, @NonNull FaceAttribute faceAttribute) {
        boolean isReturnCodeOK = false;
        // Only the attributes flagged true in config are meant to be applied from faceAttribute.
        isReturnCodeOK = checkReturnCode(nativeModifyFaceData(faceId, config, faceAttribute));

        return isReturnCodeOK;
    }

    // Return true if code >= 0
    private static boolean checkReturnCode(long code) {
        // Zero and any positive value count as success, for example 0 means OK; every ReturnCode
        // error is negative, for example -13 means LICENSE_FAIL.
        return code >= 0;
    }

    // ======================================================
    // Native Methods for JNI (DO NOT CHANGE METHOD NAME)
    // ======================================================

    private native long nativeCreateInstance();

    /**
     * Changing a native method name or signature breaks the JNI binding at run time with
     * UnsatisfiedLinkError.
     */
    private native long nativeReleaseInstance(long nativeEngine);

    private native long nativeSetupEnvironment(String modelPath, String dataPath, String cachePath);

    private native FaceMeFeatureInfo nativeGetFeatureInfo();

    private native long nativeSetPrecisionLevel(int level);

    private native long nativeInitialize(int extractModel, int expectedPerson, int expectedImage);

    private native long nativeFinalize();

    private native long nativeSetProperty(@NonNull String option, @NonNull Object value);

    private native long nativeSetDetectOption(int option, int value);

    private native Object nativeGetProperty(@NonNull String option);

    private native int nativeGetDetectOption(int option);

    private native int nativeRecognize(List<Bitmap> imageList, ExtractConfig config, long id);

    private native FaceAttribute nativeGetFaceAttribute(long faceId);

    private native long nativeAddNewFace(@NonNull Bitmap imageInfo, long faceID, @NonNull String name);

    private native float nativeCompareFaceFeature(FeatureVector feature1, FeatureVector feature2);

    private native FaceFeature nativeGetFaceFeature(long faceId);

    private native long nativeGetTotalPersonCount();

    private native String nativeGetPersonName(long faceMeID);

    private native
    @NonNull
    List<ImageInfo> nativeGetFaceListByName(@NonNull String name);

    private native Bitmap nativeGetFaceImage(@NonNull ImageInfo imageInfo);

    private native long nativeRemoveFace(long imageId);

    private native long nativeRemoveFaceByImage(long imageId);

    private native long nativeModifyFaceData(long faceId, @NonNull ExtractConfig config, @NonNull FaceAttribute faceAttribute);

    /**
     * These two native methods are declared but are not called from this class.
     */
    private native long nativeRegisterLicense(byte[] token);

    private native boolean nativeCheckExpired();

}
