/*
 * Stand-in for `mechanical-era-skybox-clock`, the native playback and clock of the combined SKYBOX
 * player package (the Unity engine side, not rebuilt here). It decodes nothing: loading a source
 * starts a playback clock on the NATIVE pipeline that runs at rate 1 from the start position on a
 * monotonic clock, with the duration unknown, and the snapshot reports it as SkyboxPlaybackClock
 * reads it. Before any load it reports CLOSED.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define PIPELINE_NATIVE 2
#define STATE_PLAYING 2
#define STATE_CLOSED 8

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char source[4096];
static long long startPositionMs, loadedAtMs, loadSerial;

static long long monotonicMs(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

/* FNV-1a over the source's bytes. */
static long long sourceHash(void) {
    unsigned long long hash = 1469598103934665603ULL;
    for (const unsigned char *c = (const unsigned char *)source; *c; c++) hash = (hash ^ *c) * 1099511628211ULL;
    return (long long)hash;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_sydetor_app_SkyboxPlaybackClock_##name

FN(jboolean, nativeLoadFile)(JNIEnv *env, jclass type, jstring path, jlong startMs) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    const char *begin = chars;
    while (*begin == ' ' || *begin == '\t' || *begin == '\n' || *begin == '\r') begin++;
    jboolean loaded = *begin ? JNI_TRUE : JNI_FALSE;
    if (loaded) {
        pthread_mutex_lock(&lock);
        snprintf(source, sizeof source, "%s", chars);
        startPositionMs = startMs;
        loadedAtMs = monotonicMs();
        loadSerial++;
        pthread_mutex_unlock(&lock);
    }
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return loaded;
}

FN(jlongArray, nativeReadSnapshot)(JNIEnv *env, jclass type) {
    double rate = 1.0;
    jlong sample[8] = {1, PIPELINE_NATIVE, -1, -1, STATE_CLOSED, 0, 0, 0};
    memcpy(&sample[5], &rate, sizeof rate);
    pthread_mutex_lock(&lock);
    if (loadSerial > 0) {
        sample[2] = startPositionMs + monotonicMs() - loadedAtMs;
        sample[4] = STATE_PLAYING;
    }
    sample[6] = sourceHash();
    sample[7] = loadSerial;
    pthread_mutex_unlock(&lock);
    jlongArray result = (*env)->NewLongArray(env, 8);
    (*env)->SetLongArrayRegion(env, result, 0, 8, sample);
    return result;
}

FN(jstring, nativeSource)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, source);
    pthread_mutex_unlock(&lock);
    return result;
}
