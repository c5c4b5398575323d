/*
 * Stand-in for the app's native library native-lib (renderer and face detector, not shipped
 * here). It serves the native methods of SplashActivity, NativeImageView and FaceImageAnalyzer.
 * No function here touches the licence state.
 */
#include <jni.h>

/* SplashActivity: the consent start and the splash's end; both change no licence state. */
JNIEXPORT void JNICALL
Java_com_teltavel_facefilter_SplashActivity_O0OOO(JNIEnv *env, jobject thiz, jboolean val) {
}

JNIEXPORT void JNICALL
Java_com_teltavel_facefilter_SplashActivity_O0OO0(JNIEnv *env, jobject thiz) {
}
