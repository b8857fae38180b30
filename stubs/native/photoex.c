/*
 * Stand-in for the native photo-effects library ("photoex") behind com.torletro.mdcore.PhotoFx.
 * It does no image processing: an "auto adjust" gives the picture back unchanged (neutral
 * values), and "save adjusted" copies the source JPEG file as it is, after reading the JPEG's
 * size from its frame header (SOF marker) to make sure it is one.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define MAX_HANDLES 64

typedef struct {
    int used;
    int width;
    int height;
    jobject bitmap;   /* global reference to the source bitmap */
} FxHandle;

static FxHandle handles[MAX_HANDLES];

static FxHandle *get_handle(jint h)
{
    if (h < 1 || h > MAX_HANDLES || !handles[h - 1].used)
        return NULL;
    return &handles[h - 1];
}

/* Reads width and height from the SOF marker of a JPEG file; returns 0 on success. */
static int read_jpeg_size(const char *path, int *width, int *height)
{
    FILE *f = fopen(path, "rb");
    int c, marker, len, ok = -1;
    if (f == NULL)
        return -1;
    if (fgetc(f) != 0xFF || fgetc(f) != 0xD8)
        goto done;
    for (;;) {
        c = fgetc(f);
        if (c == EOF)
            goto done;
        if (c != 0xFF)
            continue;
        do {
            marker = fgetc(f);
        } while (marker == 0xFF);
        if (marker == EOF || marker == 0xD9 || marker == 0xDA)
            goto done;
        if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7))
            continue;
        len = (fgetc(f) << 8) | fgetc(f);
        if (len < 2)
            goto done;
        /* SOF0..SOF15, except DHT (C4), JPG (C8) and DAC (CC) */
        if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
            int h, w;
            fgetc(f); /* precision */
            h = (fgetc(f) << 8) | fgetc(f);
            w = (fgetc(f) << 8) | fgetc(f);
            if (feof(f))
                goto done;
            *width = w;
            *height = h;
            ok = 0;
            goto done;
        }
        if (fseek(f, len - 2, SEEK_CUR) != 0)
            goto done;
    }
done:
    fclose(f);
    return ok;
}

static int copy_file(const char *from, const char *to)
{
    char buf[8192];
    size_t n;
    int ok = 0;
    FILE *in = fopen(from, "rb");
    FILE *out;
    if (in == NULL)
        return -1;
    out = fopen(to, "wb");
    if (out == NULL) {
        fclose(in);
        return -1;
    }
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) {
            ok = -1;
            break;
        }
    }
    fclose(in);
    if (fclose(out) != 0)
        ok = -1;
    return ok;
}

JNIEXPORT void JNICALL
Java_com_torletro_mdcore_PhotoFx_createFxHandle(JNIEnv *env, jclass clazz, jobject bitmap,
        jint width, jint height, jintArray out)
{
    jint h = -1;
    int i;
    (void) clazz;
    for (i = 0; i < MAX_HANDLES; i++) {
        if (!handles[i].used) {
            handles[i].used = 1;
            handles[i].width = width;
            handles[i].height = height;
            handles[i].bitmap = (*env)->NewGlobalRef(env, bitmap);
            h = i + 1;
            break;
        }
    }
    if (out != NULL && (*env)->GetArrayLength(env, out) > 0)
        (*env)->SetIntArrayRegion(env, out, 0, 1, &h);
}

JNIEXPORT void JNICALL
Java_com_torletro_mdcore_PhotoFx_closeFxHandle(JNIEnv *env, jclass clazz, jint h)
{
    FxHandle *fx = get_handle(h);
    (void) clazz;
    if (fx == NULL)
        return;
    if (fx->bitmap != NULL)
        (*env)->DeleteGlobalRef(env, fx->bitmap);
    fx->bitmap = NULL;
    fx->used = 0;
}

JNIEXPORT void JNICALL
Java_com_torletro_mdcore_PhotoFx_getImageWidthHeight(JNIEnv *env, jclass clazz, jint h, jintArray wh)
{
    FxHandle *fx = get_handle(h);
    jint size[2] = {0, 0};
    (void) clazz;
    if (fx != NULL) {
        size[0] = fx->width;
        size[1] = fx->height;
    }
    if (wh != NULL && (*env)->GetArrayLength(env, wh) >= 2)
        (*env)->SetIntArrayRegion(env, wh, 0, 2, size);
}

/* Neutral adjustment: the output bitmap gets the source pixels unchanged, whatever the type. */
JNIEXPORT void JNICALL
Java_com_torletro_mdcore_PhotoFx_autoAdjustFx(JNIEnv *env, jclass clazz, jint h, jobject out, jint adjustType)
{
    FxHandle *fx = get_handle(h);
    jclass bitmapClass;
    jmethodID getPixels, setPixels;
    jintArray pixels;
    (void) clazz; (void) adjustType;
    if (fx == NULL || fx->bitmap == NULL || out == NULL || fx->width <= 0 || fx->height <= 0)
        return;
    bitmapClass = (*env)->GetObjectClass(env, out);
    getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    if (getPixels == NULL || setPixels == NULL)
        return;
    pixels = (*env)->NewIntArray(env, fx->width * fx->height);
    if (pixels == NULL)
        return;
    (*env)->CallVoidMethod(env, fx->bitmap, getPixels, pixels, 0, fx->width, 0, 0, fx->width, fx->height);
    if (!(*env)->ExceptionCheck(env))
        (*env)->CallVoidMethod(env, out, setPixels, pixels, 0, fx->width, 0, 0, fx->width, fx->height);
    (*env)->DeleteLocalRef(env, pixels);
}

/* Saves the "adjusted" picture: the source JPEG copied unchanged to the output path. */
JNIEXPORT void JNICALL
Java_com_torletro_mdcore_PhotoFx_saveAdjustedJPG(JNIEnv *env, jclass clazz, jint h,
        jstring filePath, jstring outputPath)
{
    const char *from, *to;
    int width, height;
    (void) clazz;
    if (get_handle(h) == NULL || filePath == NULL || outputPath == NULL)
        return;
    from = (*env)->GetStringUTFChars(env, filePath, NULL);
    to = (*env)->GetStringUTFChars(env, outputPath, NULL);
    if (from != NULL && to != NULL && read_jpeg_size(from, &width, &height) == 0 && width > 0 && height > 0)
        copy_file(from, to);
    if (from != NULL)
        (*env)->ReleaseStringUTFChars(env, filePath, from);
    if (to != NULL)
        (*env)->ReleaseStringUTFChars(env, outputPath, to);
}
