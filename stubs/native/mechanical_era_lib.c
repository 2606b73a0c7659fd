/*
 * Stand-in for mechanical_era_lib, the app's Rust core (wry/tao/tauri), which is not in the
 * repository. It exports the JNI functions that WryActivity, Ipc, JniCache and RustWebView declare.
 * create() does what the core does on the calling thread: builds the RustWebChromeClient and the
 * RustWebView (no init scripts, id "main"), hands the view to activity.setWebView, sets a
 * RustWebViewClient and the chrome client, adds Ipc as the "ipc" JavaScript interface and makes
 * the view the content view. It loads no page. The other functions log to stderr and return.
 */
#include <jni.h>
#include <stdio.h>

#define LOG(...) (fprintf(stderr, "mechanical_era_lib: " __VA_ARGS__), fputc('\n', stderr), fflush(stderr))
#define CHECK(x) if (!(x) || (*env)->ExceptionCheck(env)) return

static jobject new_object(JNIEnv *env, const char *cls_name, const char *sig, ...) {
    jclass cls = (*env)->FindClass(env, cls_name);
    if (!cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", sig);
    if (!ctor) return NULL;
    va_list args;
    va_start(args, sig);
    jobject obj = (*env)->NewObjectV(env, cls, ctor, args);
    va_end(args);
    return obj;
}

static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (!m) return;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, m, args);
    va_end(args);
}

JNIEXPORT void JNICALL Java_com_sydetor_app_WryActivity_create(JNIEnv *env, jobject self, jobject activity) {
    LOG("create");
    jobject chrome = new_object(env, "com/sydetor/app/RustWebChromeClient", "(Lcom/sydetor/app/WryActivity;)V", activity);
    CHECK(chrome);
    jclass string_cls = (*env)->FindClass(env, "java/lang/String");
    CHECK(string_cls);
    jobjectArray scripts = (*env)->NewObjectArray(env, 0, string_cls, NULL);
    jstring id = (*env)->NewStringUTF(env, "main");
    CHECK(scripts && id);
    jobject webview = new_object(env, "com/sydetor/app/RustWebView",
                                 "(Landroid/content/Context;[Ljava/lang/String;Ljava/lang/String;)V", activity, scripts, id);
    CHECK(webview);
    call_void(env, activity, "setWebView", "(Lcom/sydetor/app/RustWebView;)V", webview);
    CHECK(1);
    jobject client = new_object(env, "com/sydetor/app/RustWebViewClient", "(Landroid/content/Context;)V", activity);
    CHECK(client);
    call_void(env, webview, "setWebViewClient", "(Landroid/webkit/WebViewClient;)V", client);
    CHECK(1);
    call_void(env, webview, "setWebChromeClient", "(Landroid/webkit/WebChromeClient;)V", chrome);
    CHECK(1);
    jobject ipc = new_object(env, "com/sydetor/app/Ipc", "(Lcom/sydetor/app/RustWebViewClient;)V", client);
    jstring ipc_name = (*env)->NewStringUTF(env, "ipc");
    CHECK(ipc && ipc_name);
    call_void(env, webview, "addJavascriptInterface", "(Ljava/lang/Object;Ljava/lang/String;)V", ipc, ipc_name);
    CHECK(1);
    call_void(env, activity, "setContentView", "(Landroid/view/View;)V", webview);
}

JNIEXPORT void JNICALL Java_com_sydetor_app_WryActivity_start(JNIEnv *env, jobject self) { LOG("start"); }
JNIEXPORT void JNICALL Java_com_sydetor_app_WryActivity_resume(JNIEnv *env, jobject self) { LOG("resume"); }
JNIEXPORT void JNICALL Java_com_sydetor_app_WryActivity_pause(JNIEnv *env, jobject self) { LOG("pause"); }
JNIEXPORT void JNICALL Java_com_sydetor_app_WryActivity_stop(JNIEnv *env, jobject self) { LOG("stop"); }
JNIEXPORT void JNICALL Java_com_sydetor_app_WryActivity_destroy_12(JNIEnv *env, jobject self) { LOG("destroy_2"); }
JNIEXPORT void JNICALL Java_com_sydetor_app_WryActivity_onActivityDestroy(JNIEnv *env, jobject self) { LOG("onActivityDestroy"); }
JNIEXPORT void JNICALL Java_com_sydetor_app_WryActivity_save(JNIEnv *env, jobject self) { LOG("save"); }
JNIEXPORT void JNICALL Java_com_sydetor_app_WryActivity_memory(JNIEnv *env, jobject self) { LOG("memory"); }
JNIEXPORT void JNICALL Java_com_sydetor_app_WryActivity_focus(JNIEnv *env, jobject self, jboolean focus) {
    LOG("focus %d", focus);
}

static void log_strings(JNIEnv *env, const char *what, jstring a, jstring b) {
    const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    LOG("%s %s %s", what, sa ? sa : "null", sb ? sb : "null");
    if (sa) (*env)->ReleaseStringUTFChars(env, a, sa);
    if (sb) (*env)->ReleaseStringUTFChars(env, b, sb);
}

JNIEXPORT void JNICALL Java_com_sydetor_app_Ipc_ipc(JNIEnv *env, jobject self, jstring url, jstring message) {
    log_strings(env, "ipc", url, message);
}

JNIEXPORT void JNICALL Java_com_sydetor_app_JniCache_init(JNIEnv *env, jclass cls, jobject class_loader) {
    LOG("JniCache.init");
}

JNIEXPORT jboolean JNICALL Java_com_sydetor_app_RustWebView_shouldOverride(JNIEnv *env, jobject self, jstring url) {
    log_strings(env, "shouldOverride", url, NULL);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_sydetor_app_RustWebView_onEval(JNIEnv *env, jobject self, jint id, jstring result) {
    log_strings(env, "onEval", result, NULL);
}
