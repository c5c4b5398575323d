/*
 * Stand-in for the app's native library native-lib (renderer and face detector, not shipped
 * here). It serves the native methods of SplashActivity, NativeImageView and FaceImageAnalyzer.
 * No function here touches the licence state.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* SplashActivity: the consent start and the splash's end; both change no licence state. The
 * consent start reports back through the splash's kept hook Raltalio, which marks its init done. */
JNIEXPORT void JNICALL
Java_com_teltavel_facefilter_SplashActivity_O0OOO(JNIEnv *env, jobject thiz, jboolean val) {
    jmethodID hook = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "Raltalio", "()V");
    (*env)->CallVoidMethod(env, thiz, hook);
}

JNIEXPORT void JNICALL
Java_com_teltavel_facefilter_SplashActivity_O0OO0(JNIEnv *env, jobject thiz) {
}

/* NativeImageView: the renderer keeps its state (surface attached, mirrored, stopped) in a struct
 * whose address lives in the Java field xhfh; KIr0 reads the image file's real size from its
 * header and reports it, or 0 x 0 for a file it cannot read, and then reports ready. */
typedef struct {
    int surfaceAttached;
    int mirrored;
    int stopped;
    int width;
    int height;
} ImageRenderer;

static ImageRenderer *get_renderer(JNIEnv *env, jobject thiz) {
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "xhfh", "J");
    return (ImageRenderer *) (intptr_t) (*env)->GetLongField(env, thiz, fid);
}

JNIEXPORT void JNICALL
Java_raltalio_player_NativeImageView_kIrO(JNIEnv *env, jobject thiz) {
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "xhfh", "J");
    ImageRenderer *r = calloc(1, sizeof(ImageRenderer));
    (*env)->SetLongField(env, thiz, fid, (jlong) (intptr_t) r);
}

JNIEXPORT void JNICALL
Java_raltalio_player_NativeImageView_KirO(JNIEnv *env, jobject thiz) {
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "xhfh", "J");
    free(get_renderer(env, thiz));
    (*env)->SetLongField(env, thiz, fid, 0);
}

JNIEXPORT void JNICALL
Java_raltalio_player_NativeImageView_Kir0(JNIEnv *env, jobject thiz) {
    ImageRenderer *r = get_renderer(env, thiz);
    if (r) r->stopped = 1;
}

JNIEXPORT void JNICALL
Java_raltalio_player_NativeImageView_kirO(JNIEnv *env, jobject thiz) {
    ImageRenderer *r = get_renderer(env, thiz);
    if (r) r->surfaceAttached = 0;
}

JNIEXPORT void JNICALL
Java_raltalio_player_NativeImageView_kir0(JNIEnv *env, jobject thiz, jobject surface) {
    ImageRenderer *r = get_renderer(env, thiz);
    if (r) r->surfaceAttached = surface != NULL;
}

JNIEXPORT void JNICALL
Java_raltalio_player_NativeImageView_kIr0(JNIEnv *env, jobject thiz, jboolean mirrored) {
    ImageRenderer *r = get_renderer(env, thiz);
    if (r) r->mirrored = mirrored;
}

static unsigned read_be16(const unsigned char *b) { return (b[0] << 8) | b[1]; }

/* PNG: the IHDR chunk right after the signature holds width and height. */
static int png_size(FILE *f, int *w, int *h) {
    unsigned char b[24];
    static const unsigned char sig[8] = {0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    if (fseek(f, 0, SEEK_SET) || fread(b, 1, 24, f) != 24 || memcmp(b, sig, 8) || memcmp(b + 12, "IHDR", 4))
        return 0;
    *w = (b[16] << 24) | (b[17] << 16) | (b[18] << 8) | b[19];
    *h = (b[20] << 24) | (b[21] << 16) | (b[22] << 8) | b[23];
    return *w > 0 && *h > 0;
}

/* JPEG: walk the markers to the first start-of-frame, which holds height and width. */
static int jpeg_size(FILE *f, int *w, int *h) {
    unsigned char b[8];
    int c;
    if (fseek(f, 0, SEEK_SET) || fread(b, 1, 2, f) != 2 || b[0] != 0xFF || b[1] != 0xD8)
        return 0;
    for (;;) {
        do { c = fgetc(f); } while (c != EOF && c != 0xFF);
        do { c = fgetc(f); } while (c == 0xFF);
        if (c == EOF || c == 0xD9 || c == 0xDA) return 0;
        if (c == 0x01 || (c >= 0xD0 && c <= 0xD7)) continue;
        if (fread(b, 1, 2, f) != 2) return 0;
        unsigned len = read_be16(b);
        if (len < 2) return 0;
        if (c >= 0xC0 && c <= 0xCF && c != 0xC4 && c != 0xC8 && c != 0xCC) {
            if (fread(b, 1, 5, f) != 5) return 0;
            *h = read_be16(b + 1);
            *w = read_be16(b + 3);
            return *w > 0 && *h > 0;
        }
        if (fseek(f, len - 2, SEEK_CUR)) return 0;
    }
}

JNIEXPORT void JNICALL
Java_raltalio_player_NativeImageView_KIr0(JNIEnv *env, jobject thiz, jstring filePath) {
    int w = 0, h = 0;
    const char *path = filePath ? (*env)->GetStringUTFChars(env, filePath, NULL) : NULL;
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (f) {
        if (!png_size(f, &w, &h) && !jpeg_size(f, &w, &h)) w = h = 0;
        fclose(f);
    }
    if (path) (*env)->ReleaseStringUTFChars(env, filePath, path);
    ImageRenderer *r = get_renderer(env, thiz);
    if (r) { r->width = w; r->height = h; }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "Kir", "(II)V"), w, h);
    if ((*env)->ExceptionCheck(env)) return;
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "Kir2", "()V"));
}

/* FaceImageAnalyzer: a plain detector. The image is decoded with Android's BitmapFactory, sampled
 * to at most 200 px a side, its skin-tone pixels are grouped into connected regions, and every
 * region big and compact enough is reported as a box (x, y, w, h as fractions of the image) to
 * the Java method named at initialize. */
typedef struct {
    jmethodID callback;
} FaceDetector;

static jfieldID detector_field(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "xxxxxx", "J");
}

JNIEXPORT void JNICALL
Java_raltalio_player_FaceImageAnalyzer_initialize(JNIEnv *env, jobject thiz, jstring nativeLibPath,
                                                  jstring callbackName) {
    FaceDetector *d = calloc(1, sizeof(FaceDetector));
    const char *name = (*env)->GetStringUTFChars(env, callbackName, NULL);
    d->callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, "([F)V");
    (*env)->ReleaseStringUTFChars(env, callbackName, name);
    (*env)->SetLongField(env, thiz, detector_field(env, thiz), (jlong) (intptr_t) d);
}

JNIEXPORT void JNICALL
Java_raltalio_player_FaceImageAnalyzer_clear(JNIEnv *env, jobject thiz) {
    free((FaceDetector *) (intptr_t) (*env)->GetLongField(env, thiz, detector_field(env, thiz)));
    (*env)->SetLongField(env, thiz, detector_field(env, thiz), 0);
}

static int is_skin(int argb) {
    int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
    int max = r > g ? (r > b ? r : b) : (g > b ? g : b);
    int min = r < g ? (r < b ? r : b) : (g < b ? g : b);
    return r > 95 && g > 40 && b > 20 && max - min > 15 && abs(r - g) > 15 && r > g && r > b;
}

/* Fills out[4 * n] with the boxes found in the mask (sw x sh); returns n. */
static int find_regions(unsigned char *mask, int sw, int sh, float *out, int max) {
    int n = 0;
    int *stack = malloc(sizeof(int) * sw * sh);
    for (int start = 0; start < sw * sh; start++) {
        if (mask[start] != 1) continue;
        int top = 0, area = 0, x0 = sw, y0 = sh, x1 = -1, y1 = -1;
        stack[top++] = start;
        mask[start] = 2;
        while (top > 0) {
            int p = stack[--top], x = p % sw, y = p / sw;
            area++;
            if (x < x0) x0 = x;
            if (x > x1) x1 = x;
            if (y < y0) y0 = y;
            if (y > y1) y1 = y;
            int next[4] = {x > 0 ? p - 1 : -1, x < sw - 1 ? p + 1 : -1, y > 0 ? p - sw : -1, y < sh - 1 ? p + sw : -1};
            for (int k = 0; k < 4; k++) {
                if (next[k] >= 0 && mask[next[k]] == 1) {
                    mask[next[k]] = 2;
                    stack[top++] = next[k];
                }
            }
        }
        int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
        /* A face region covers at least 0.5% of the image, fills at least half its box and is
         * neither much wider nor much taller than a face. */
        if (n < max && area * 200 >= sw * sh && area * 2 >= bw * bh && bw * 3 >= bh && bh * 3 >= bw) {
            out[4 * n] = (float) x0 / sw;
            out[4 * n + 1] = (float) y0 / sh;
            out[4 * n + 2] = (float) bw / sw;
            out[4 * n + 3] = (float) bh / sh;
            n++;
        }
    }
    free(stack);
    return n;
}

JNIEXPORT void JNICALL
Java_raltalio_player_FaceImageAnalyzer_detectFacesCpp(JNIEnv *env, jobject thiz, jstring fileName,
                                                      jint orientType, jfloat minFaceSize) {
    FaceDetector *d = (FaceDetector *) (intptr_t) (*env)->GetLongField(env, thiz, detector_field(env, thiz));
    if (d == NULL || d->callback == NULL) return;
    enum { MAX_FACES = 64 };
    float boxes[4 * MAX_FACES];
    int n = 0;
    jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jmethodID decode = (*env)->GetStaticMethodID(env, factory, "decodeFile",
                                                 "(Ljava/lang/String;)Landroid/graphics/Bitmap;");
    jobject bitmap = (*env)->CallStaticObjectMethod(env, factory, decode, fileName);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (bitmap != NULL) {
        jclass bc = (*env)->GetObjectClass(env, bitmap);
        int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
        int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
        jintArray pixels = (*env)->NewIntArray(env, w * h);
        (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"),
                               pixels, 0, w, 0, 0, w, h);
        int step = (w > h ? w : h) / 200 + 1;
        int sw = (w + step - 1) / step, sh = (h + step - 1) / step;
        unsigned char *mask = calloc((size_t) sw * sh, 1);
        jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
        for (int y = 0; y < sh; y++)
            for (int x = 0; x < sw; x++)
                mask[y * sw + x] = (unsigned char) is_skin(px[(y * step) * w + x * step]);
        (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
        n = find_regions(mask, sw, sh, boxes, MAX_FACES);
        free(mask);
    }
    jfloatArray result = (*env)->NewFloatArray(env, 4 * n);
    (*env)->SetFloatArrayRegion(env, result, 0, 4 * n, boxes);
    (*env)->CallVoidMethod(env, thiz, d->callback, result);
}
