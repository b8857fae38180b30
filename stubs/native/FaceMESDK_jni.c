/*
 * Stand-in for the native face engine library ("FaceMESDK_jni") that com.torletro.faceme.FREngine
 * and com.torletro.faceme.LicenseManager load. The real engine is not available and no licence
 * can be had: licence registration always refuses, and every engine call answers with the
 * licence-failure code ReturnCode.LICENSE_FAIL (-13), or no result where an object is asked for.
 * So recognize() finds no face. Only creating and releasing the (empty) instances succeed.
 */
#include <jni.h>

#define RC_OK 0
#define RC_LICENSE_FAIL (-13)

/* ---------- FREngine ---------- */

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_FREngine_nativeCreateInstance(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    return 0; /* no native engine behind it */
}

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_FREngine_nativeReleaseInstance(JNIEnv *env, jobject thiz, jlong engine)
{
    (void) env; (void) thiz; (void) engine;
    return RC_OK;
}

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_FREngine_nativeSetupEnvironment(JNIEnv *env, jobject thiz,
        jstring modelPath, jstring dataPath, jstring cachePath)
{
    (void) env; (void) thiz; (void) modelPath; (void) dataPath; (void) cachePath;
    return RC_LICENSE_FAIL;
}

JNIEXPORT jobject JNICALL
Java_com_torletro_faceme_FREngine_nativeGetFeatureInfo(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    return NULL;
}

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_FREngine_nativeSetPrecisionLevel(JNIEnv *env, jobject thiz, jint level)
{
    (void) env; (void) thiz; (void) level;
    return RC_LICENSE_FAIL;
}

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_FREngine_nativeInitialize(JNIEnv *env, jobject thiz,
        jint extractModel, jint expectedPerson, jint expectedImage)
{
    (void) env; (void) thiz; (void) extractModel; (void) expectedPerson; (void) expectedImage;
    return RC_LICENSE_FAIL;
}

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_FREngine_nativeFinalize(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    return RC_OK;
}

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_FREngine_nativeSetProperty(JNIEnv *env, jobject thiz, jstring option, jobject value)
{
    (void) env; (void) thiz; (void) option; (void) value;
    return RC_LICENSE_FAIL;
}

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_FREngine_nativeSetDetectOption(JNIEnv *env, jobject thiz, jint option, jint value)
{
    (void) env; (void) thiz; (void) option; (void) value;
    return RC_LICENSE_FAIL;
}

JNIEXPORT jobject JNICALL
Java_com_torletro_faceme_FREngine_nativeGetProperty(JNIEnv *env, jobject thiz, jstring option)
{
    (void) env; (void) thiz; (void) option;
    return NULL;
}

JNIEXPORT jint JNICALL
Java_com_torletro_faceme_FREngine_nativeGetDetectOption(JNIEnv *env, jobject thiz, jint option)
{
    (void) env; (void) thiz; (void) option;
    return RC_LICENSE_FAIL;
}

JNIEXPORT jint JNICALL
Java_com_torletro_faceme_FREngine_nativeRecognize(JNIEnv *env, jobject thiz,
        jobject imageList, jobject config, jlong id)
{
    (void) env; (void) thiz; (void) imageList; (void) config; (void) id;
    return RC_LICENSE_FAIL; /* negative: no face */
}

JNIEXPORT jobject JNICALL
Java_com_torletro_faceme_FREngine_nativeGetFaceAttribute(JNIEnv *env, jobject thiz, jlong faceId)
{
    (void) env; (void) thiz; (void) faceId;
    return NULL;
}

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_FREngine_nativeAddNewFace(JNIEnv *env, jobject thiz,
        jobject image, jlong faceId, jstring name)
{
    (void) env; (void) thiz; (void) image; (void) faceId; (void) name;
    return RC_LICENSE_FAIL;
}

JNIEXPORT jfloat JNICALL
Java_com_torletro_faceme_FREngine_nativeCompareFaceFeature(JNIEnv *env, jobject thiz,
        jobject feature1, jobject feature2)
{
    (void) env; (void) thiz; (void) feature1; (void) feature2;
    return (jfloat) RC_LICENSE_FAIL;
}

JNIEXPORT jobject JNICALL
Java_com_torletro_faceme_FREngine_nativeGetFaceFeature(JNIEnv *env, jobject thiz, jlong faceId)
{
    (void) env; (void) thiz; (void) faceId;
    return NULL;
}

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_FREngine_nativeGetTotalPersonCount(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    return RC_LICENSE_FAIL;
}

JNIEXPORT jstring JNICALL
Java_com_torletro_faceme_FREngine_nativeGetPersonName(JNIEnv *env, jobject thiz, jlong faceMeId)
{
    (void) env; (void) thiz; (void) faceMeId;
    return NULL;
}

/* Declared non-null in Java: an empty java.util.ArrayList. */
JNIEXPORT jobject JNICALL
Java_com_torletro_faceme_FREngine_nativeGetFaceListByName(JNIEnv *env, jobject thiz, jstring name)
{
    (void) thiz; (void) name;
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    if (listClass == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, listClass, "<init>", "()V");
    if (init == NULL) {
        return NULL;
    }
    return (*env)->NewObject(env, listClass, init);
}

JNIEXPORT jobject JNICALL
Java_com_torletro_faceme_FREngine_nativeGetFaceImage(JNIEnv *env, jobject thiz, jobject imageInfo)
{
    (void) env; (void) thiz; (void) imageInfo;
    return NULL;
}

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_FREngine_nativeRemoveFace(JNIEnv *env, jobject thiz, jlong imageId)
{
    (void) env; (void) thiz; (void) imageId;
    return RC_LICENSE_FAIL;
}

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_FREngine_nativeRemoveFaceByImage(JNIEnv *env, jobject thiz, jlong imageId)
{
    (void) env; (void) thiz; (void) imageId;
    return RC_LICENSE_FAIL;
}

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_FREngine_nativeModifyFaceData(JNIEnv *env, jobject thiz,
        jlong faceId, jobject config, jobject faceAttribute)
{
    (void) env; (void) thiz; (void) faceId; (void) config; (void) faceAttribute;
    return RC_LICENSE_FAIL;
}

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_FREngine_nativeRegisterLicense(JNIEnv *env, jobject thiz, jbyteArray token)
{
    (void) env; (void) thiz; (void) token;
    return RC_LICENSE_FAIL;
}

JNIEXPORT jboolean JNICALL
Java_com_torletro_faceme_FREngine_nativeCheckExpired(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    return JNI_TRUE; /* no valid licence: counts as expired */
}

/* ---------- LicenseManager ---------- */

JNIEXPORT jlong JNICALL
Java_com_torletro_faceme_LicenseManager_nativeCreateInstance(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_torletro_faceme_LicenseManager_nativeReleaseInstance(JNIEnv *env, jobject thiz, jlong license)
{
    (void) env; (void) thiz; (void) license;
    return RC_OK;
}

JNIEXPORT jint JNICALL
Java_com_torletro_faceme_LicenseManager_nativeInitialize(JNIEnv *env, jobject thiz,
        jstring modelPath, jstring dataPath, jstring cachePath, jbyteArray token)
{
    (void) env; (void) thiz; (void) modelPath; (void) dataPath; (void) cachePath; (void) token;
    return RC_LICENSE_FAIL;
}

JNIEXPORT jint JNICALL
Java_com_torletro_faceme_LicenseManager_nativeRegisterLicense(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    return RC_LICENSE_FAIL;
}

JNIEXPORT jint JNICALL
Java_com_torletro_faceme_LicenseManager_nativeFinalize(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    return RC_OK;
}
