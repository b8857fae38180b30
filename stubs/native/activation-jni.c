/*
 * Stand-in for the native product-activation library ("activation-jni") that
 * com.torletro.wonton.ProductActivation loads. The real key check is not available, so this one
 * refuses every key: the result is negative, and the app stays unactivated.
 */
#include <jni.h>

#define ACTIVATION_KEY_REFUSED (-1)

JNIEXPORT jint JNICALL
Java_com_torletro_wonton_ProductActivation_validateActivationKey(JNIEnv *env, jclass clazz,
        jstring productString, jstring logicString, jstring keyString)
{
    (void) env; (void) clazz; (void) productString; (void) logicString; (void) keyString;
    return ACTIVATION_KEY_REFUSED;
}
