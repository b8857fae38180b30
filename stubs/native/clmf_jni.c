/*
 * Stand-in for libclmf_jni, the media engine's native library (FFmpeg based), which is not part of
 * this build. Every native the media code declares against this library is here:
 *  - CLMediaInfo.parseByFFmpeg finds nothing ("not parsed"), so CLMediaInfo.parse keeps only its
 *    Java extension table results.
 *  - AudioEqualizerJNI: no native filter; init throws a RuntimeException, which makes
 *    AudioEqualizerPMP use its Java filter; setAmp (called before init) only reports -1.
 *  - Resampler: setup leaves mNativeContext at 0, so the constructor fails with
 *    IllegalStateException; convert throws IllegalStateException; release does nothing.
 */
#include <jni.h>

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

JNIEXPORT void JNICALL
Java_com_torletro_media_CLMediaInfo_parseByFFmpeg(JNIEnv *env, jclass clazz, jstring path, jobject values) {
    (void) env; (void) clazz; (void) path; (void) values;
}

JNIEXPORT jint JNICALL
Java_com_torletro_media_AudioEqualizerJNI_init(JNIEnv *env, jclass clazz, jint bands,
                                               jfloatArray alpha, jfloatArray beta, jfloatArray gamma) {
    (void) clazz; (void) bands; (void) alpha; (void) beta; (void) gamma;
    throwNew(env, "java/lang/RuntimeException", "native equalizer is not available");
    return -1;
}

JNIEXPORT jint JNICALL
Java_com_torletro_media_AudioEqualizerJNI_setAmp(JNIEnv *env, jclass clazz, jfloatArray bandCoeffs, jfloat preamp) {
    (void) env; (void) clazz; (void) bandCoeffs; (void) preamp;
    return -1;
}

JNIEXPORT jint JNICALL
Java_com_torletro_media_AudioEqualizerJNI_process(JNIEnv *env, jclass clazz, jbyteArray pcm, jint frames) {
    (void) clazz; (void) pcm; (void) frames;
    throwNew(env, "java/lang/RuntimeException", "native equalizer is not available");
    return -1;
}

JNIEXPORT void JNICALL
Java_com_torletro_media_audio_Resampler_init(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
}

JNIEXPORT void JNICALL
Java_com_torletro_media_audio_Resampler_setup(JNIEnv *env, jobject thiz, jint inChannelMask, jint inSampleRate,
                                              jint inFormat, jint outChannelMask, jint outSampleRate, jint outFormat) {
    (void) env; (void) thiz; (void) inChannelMask; (void) inSampleRate; (void) inFormat;
    (void) outChannelMask; (void) outSampleRate; (void) outFormat;
}

JNIEXPORT jint JNICALL
Java_com_torletro_media_audio_Resampler_convert(JNIEnv *env, jobject thiz, jobject in, jint inSize, jobject out) {
    (void) thiz; (void) in; (void) inSize; (void) out;
    throwNew(env, "java/lang/IllegalStateException", "native resampler is not available");
    return -1;
}

JNIEXPORT void JNICALL
Java_com_torletro_media_audio_Resampler_release(JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
}
