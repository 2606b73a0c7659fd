/*
 * Stand-in for the headset runtime `mechanical-era-openxr` (an OpenXR device and renderer, not
 * rebuilt here). It keeps the values OpenXrVideoBridge sets and reports them as status JSON, and
 * hands back plain Surfaces (over SurfaceTextures) for the video, HUD, device HUD and subtitles, on
 * which the app's renderers draw. It renders nothing and sends no controller input by itself: the
 * runtime's input reaches the app through OpenXrVideoBridge.onNativeControl / onNativePointer.
 * With the system property mechanical-era-openxr.absent set it refuses to load, as on a device
 * without the runtime.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jobject video, hud, deviceHud, subtitles;
static int width, height, videoWidth, videoHeight, clarity, playing, hudVisible, subtitleVisible, deviceVisible;
static int mono, headLocked, hdrToneMap, recenters, hudDistanceStep;
static long long positionMs;
static float convergence, brightness, contrast = 1, saturation = 1, gamma_ = 1;
static float zoom = 1, distance = 3, heightM, tilt, aspect, fishFov = 180, curvature, deviceDistance;
static float deviceLeft, deviceTop, deviceRight, deviceBottom;
static char projection[32] = "flat", stereo[32] = "mono";

static jobject newSurface(JNIEnv *env, int w, int h) {
    jclass textureClass = (*env)->FindClass(env, "android/graphics/SurfaceTexture");
    jobject texture = (*env)->NewObject(env, textureClass, (*env)->GetMethodID(env, textureClass, "<init>", "(I)V"), 0);
    (*env)->CallVoidMethod(env, texture, (*env)->GetMethodID(env, textureClass, "setDefaultBufferSize", "(II)V"), w, h);
    jclass surfaceClass = (*env)->FindClass(env, "android/view/Surface");
    jobject surface = (*env)->NewObject(env, surfaceClass,
        (*env)->GetMethodID(env, surfaceClass, "<init>", "(Landroid/graphics/SurfaceTexture;)V"), texture);
    return (*env)->NewGlobalRef(env, surface);
}

static void copyString(JNIEnv *env, jstring value, char *out, size_t size) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void release(JNIEnv *env) {
    jobject *all[] = {&video, &hud, &deviceHud, &subtitles};
    for (int i = 0; i < 4; i++) if (*all[i]) { (*env)->DeleteGlobalRef(env, *all[i]); *all[i] = NULL; }
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject absent = (*env)->CallStaticObjectMethod(env, system, (*env)->GetStaticMethodID(env, system, "getProperty",
        "(Ljava/lang/String;)Ljava/lang/String;"), (*env)->NewStringUTF(env, "mechanical-era-openxr.absent"));
    return absent ? JNI_ERR : JNI_VERSION_1_6;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_sydetor_app_OpenXrVideoBridge_##name

FN(jobject, nativeCreate)(JNIEnv *env, jobject self, jobject activity, jint w, jint h, jstring p, jstring s) {
    release(env);
    width = w; height = h;
    copyString(env, p, projection, sizeof projection);
    copyString(env, s, stereo, sizeof stereo);
    video = newSurface(env, w > 0 ? w : 1920, h > 0 ? h : 1080);
    hud = newSurface(env, 1600, 1280);
    deviceHud = newSurface(env, 1600, 1280);
    subtitles = newSurface(env, 1600, 320);
    return video;
}
FN(void, nativeDestroy)(JNIEnv *env, jobject self) { release(env); }
FN(jobject, nativeGetSubtitleSurface)(JNIEnv *env, jobject self) { return subtitles; }
FN(jobject, nativeGetHudSurface)(JNIEnv *env, jobject self) { return hud; }
FN(jobject, nativeGetDeviceHudSurface)(JNIEnv *env, jobject self) { return deviceHud; }
FN(void, nativeSetVideoSize)(JNIEnv *env, jobject self, jint w, jint h) { videoWidth = w; videoHeight = h; }
FN(void, nativeSetPlaybackState)(JNIEnv *env, jobject self, jboolean p, jlong ms) { playing = p; positionMs = ms; }
FN(void, nativeSetSubtitleVisible)(JNIEnv *env, jobject self, jboolean v) { subtitleVisible = v; }
FN(void, nativeSetHudVisible)(JNIEnv *env, jobject self, jboolean v) { hudVisible = v; }
FN(void, nativeSetStereoConvergence)(JNIEnv *env, jobject self, jfloat d) { convergence = d; }
FN(jboolean, nativeSetClarityMode)(JNIEnv *env, jobject self, jint mode) { clarity = mode; return JNI_TRUE; }
FN(void, nativeSetDeviceHud)(JNIEnv *env, jobject self, jboolean v, jfloat l, jfloat t, jfloat r, jfloat b, jfloat d) {
    deviceVisible = v; deviceDistance = d;
    deviceLeft = l; deviceTop = t; deviceRight = r; deviceBottom = b;
}
FN(jboolean, nativeSetImageAdjustment)(JNIEnv *env, jobject self, jfloat b, jfloat c, jfloat s, jfloat g, jboolean hdr) {
    brightness = b; contrast = c; saturation = s; gamma_ = g; hdrToneMap = hdr;
    return JNI_TRUE;
}
FN(jboolean, nativeSetPresentation)(JNIEnv *env, jobject self, jstring p, jstring s, jfloat z, jfloat d, jfloat h,
        jfloat t, jfloat a, jboolean m, jboolean lock, jfloat fov, jfloat curve) {
    copyString(env, p, projection, sizeof projection);
    copyString(env, s, stereo, sizeof stereo);
    zoom = z; distance = d; heightM = h; tilt = t; aspect = a; mono = m; headLocked = lock; fishFov = fov; curvature = curve;
    return JNI_TRUE;
}
FN(void, nativeRequestRecenter)(JNIEnv *env, jobject self) { recenters++; }
FN(void, nativeCycleHudDistance)(JNIEnv *env, jobject self) { hudDistanceStep = (hudDistanceStep + 1) % 3; }
FN(jstring, nativeStatusJson)(JNIEnv *env, jobject self) {
    char json[2048];
    snprintf(json, sizeof json,
        "{\"ready\":%s,\"width\":%d,\"height\":%d,\"videoWidth\":%d,\"videoHeight\":%d,\"projection\":\"%s\","
        "\"stereo\":\"%s\",\"playing\":%s,\"positionMs\":%lld,\"hudVisible\":%s,\"subtitleVisible\":%s,"
        "\"deviceHudVisible\":%s,\"deviceHudDistance\":%.2f,\"deviceHudLeft\":%.1f,\"deviceHudTop\":%.1f,"
        "\"deviceHudRight\":%.1f,\"deviceHudBottom\":%.1f,\"convergence\":%.2f,\"clarityMode\":%d,"
        "\"brightness\":%.2f,\"contrast\":%.2f,\"saturation\":%.2f,\"gamma\":%.2f,\"hdrToneMap\":%s,"
        "\"zoom\":%.2f,\"distance\":%.2f,\"screenHeight\":%.2f,\"tilt\":%.2f,\"aspect\":%.3f,\"mono\":%s,"
        "\"headLocked\":%s,\"fishFov\":%.1f,\"curvature\":%.2f,\"recenters\":%d,\"hudDistanceStep\":%d,"
        "\"endFrameErrors\":0,\"imageAdjustmentSupported\":true,\"claritySupported\":true,\"cylinderLayerSupported\":true}",
        video ? "true" : "false", width, height, videoWidth, videoHeight, projection, stereo,
        playing ? "true" : "false", positionMs, hudVisible ? "true" : "false", subtitleVisible ? "true" : "false",
        deviceVisible ? "true" : "false", deviceDistance, deviceLeft, deviceTop, deviceRight, deviceBottom,
        convergence, clarity, brightness, contrast, saturation,
        gamma_, hdrToneMap ? "true" : "false", zoom, distance, heightM, tilt, aspect, mono ? "true" : "false",
        headLocked ? "true" : "false", fishFov, curvature, recenters, hudDistanceStep);
    return (*env)->NewStringUTF(env, json);
}
