/*
 * Hosts the app's WebView and connects it to native features. onCreate sets shared static
 * references, registers the media picker launcher and adjusts keyboard and inset handling. It then
 * posts a series of delayed startup steps to the main looper. When the WebView is created, it gets
 * JavaScript interfaces, user-agent suffixes and settings, and a wrapping chrome client is
 * installed on a later main-thread pass. The companion object keeps weak references to the current
 * activity and WebView plus foreground and focus flags, which static dispatch methods read from
 * other threads before posting script calls back onto the WebView. SmbJsBridge takes calls from
 * page script; asynchronous requests run on executors and report back through a global JavaScript
 * callback keyed by request id.
 */
package com.sydetor.app

import contract.IntentResultContract

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat

import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

class MainActivity : TauriActivity() {
    /**
     * Posting to the main looper means every delayed startup step runs on the UI thread, one at a
     * time, in time order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val usbPermissionReceiver = UsbPermissionReceiver()
    /**
     * Set only after registration returns; onDestroy reads it so it unregisters only a receiver
     * that was actually registered.
     */
    private var usbReceiverRegistered = false

    /**
     * The early return keeps a repeated call from registering the same receiver twice. On API 33
     * and later registration goes through ContextCompat.registerReceiver, not exported; older
     * releases use the plain overload.
     */
    private fun registerUsbReceiverSafe() {
        if (usbReceiverRegistered) return
        val filter = IntentFilter(UsbPermissionReceiver.ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(this, usbPermissionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(usbPermissionReceiver, filter)
        }
        usbReceiverRegistered = true
    }

    // Failures are logged and do not stop the remaining steps.
    private fun runStartupStep(name: String, block: () -> Unit) {
        // Catching Throwable rather than Exception also absorbs errors such as a failed class
        // initialization, so a broken step only leaves a log entry.
        try {
            Log.i("MainActivity", "safe-start step begin: $name")
            block()
            Log.i("MainActivity", "safe-start step ok: $name")
        } catch (error: Throwable) {
            Log.e("MainActivity", "safe-start step failed: $name", error)
        }
    }

    private fun startJniCache() {
        runStartupStep("jni-cache") {
            // The !! throws if the class loader is null; runStartupStep then logs that failure
            // instead of letting it crash the activity.
            JniCache.init(javaClass.classLoader!!)
        }
    }

    private fun registerUsbReceiver() {
        runStartupStep("usb-receiver") {
            registerUsbReceiverSafe()
        }
    }

    private fun initNativeBridges() {
        // Naming each object as a bare expression forces it to load and run its initializer now,
        // on the main thread, so a failure there is caught and logged by this step.
        runStartupStep("native-bridge-classes") {
            UsbBridge
            BleBridge
            MediaCacheBridge
        }
    }

    private fun startVideoHttpServer() {
        runStartupStep("video-http-server") {
            VideoHttpServer.ensureStarted(applicationContext)
        }
    }

    private fun startGyro() {
        runStartupStep("gyro") {
            GyroPlugin.start(this)
        }
    }

    // Runs the startup steps one after another with increasing delays.
    private fun scheduleSafeStartup() {
        // Delays count from this call: cache at 150 ms, receiver at 350, bridges at 550, video
        // server at 1100 and gyro at 1500. Each step is a separate message, so one that throws
        // does not cancel the later ones.
        mainHandler.postDelayed(::startJniCache, 150L)
        mainHandler.postDelayed(::registerUsbReceiver, 350L)
        mainHandler.postDelayed(::initNativeBridges, 550L)
        mainHandler.postDelayed(::startVideoHttpServer, 1100L)
        mainHandler.postDelayed(::startGyro, 1500L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("MainActivity", "safe-start onCreate begin")
        enableEdgeToEdge()
        // The verification result is only logged; startup continues whatever it returns.
        Log.i("MainActivity", "safe-start signatureOk=" + SignatureGuard.verifyForSafeStartup(this))
        // These statics are set before super.onCreate, so code reached during base setup can
        // already find the context and this activity.
        appContext = applicationContext
        activityRef = WeakReference(this)
        // The lambda reads videoPickLauncher only when invoked. That property is initialized when
        // the activity is constructed, before onCreate, which is when result launchers have to be
        // registered.
        MediaPickerBridge.attachLauncher { intent ->
            videoPickLauncher.launch(intent)
        }

        // A failure here is logged and then rethrown, so the activity still fails to start instead
        // of continuing half-initialized.
        runCatching {
            Log.i("MainActivity", "safe-start super.onCreate begin")
            super.onCreate(savedInstanceState)
            Log.i("MainActivity", "safe-start super.onCreate ok")
        }.onFailure { error ->
            Log.e("MainActivity", "safe-start super.onCreate failed", error)
            throw error
        }

        // Outside the Quest build, resize for the soft keyboard and handle content insets here.
        if (packageName != "com.sydetor.questvr") {
            val window = window
            // Clears only the adjust bits and sets resize, keeping the soft input state bits. For
            // example, a mode of 0x24 (always visible plus pan) becomes 0x14 (always visible plus
            // resize).
            window.setSoftInputMode((window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Below API 30 the decor insets the content itself, so no listeners are added.
                WindowCompat.setDecorFitsSystemWindows(window, true)
            } else findViewById<View>(android.R.id.content)?.let { content ->
                val initialPadding = MobileContentPadding(
                    content.paddingLeft,
                    content.paddingTop,
                    content.paddingRight,
                    content.paddingBottom
                )
                // This array and initialPadding are shared by the insets listener and the layout
                // listener, so a value one stores is seen by the other. The starting padding is
                // kept so insets can be applied on top of it rather than piling up.
                val windowLocation = IntArray(2)
                ViewCompat.setOnApplyWindowInsetsListener(
                    content,
                    InsetsLayoutHandler(content, windowLocation, window, initialPadding)
                )
                content.addOnLayoutChangeListener(LayoutChangeListener(content, windowLocation, window, initialPadding))
                // Defers the task to a later main-thread message rather than running it inside
                // onCreate.
                content.post(DispatchRunnable(2, content))
            }
        }
        scheduleSafeStartup()
    }

    /**
     * As a property initializer this registration happens at construction; results are passed to
     * the companion's onVideoPickResult.
     */
    private val videoPickLauncher =
        registerForActivityResult(object : IntentResultContract<Intent, ActivityResult>() {
            override fun createIntent(context: Context, input: Intent): Intent = input
            override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
        }, ::onVideoPickResult)

    override fun onDestroy() {
        // Startup steps still pending would otherwise run on this destroyed instance.
        mainHandler.removeCallbacksAndMessages(null)
        // Unregistering can throw; runCatching swallows that so super.onDestroy still runs.
        runCatching {
            if (usbReceiverRegistered) {
                unregisterReceiver(usbPermissionReceiver)
                usbReceiverRegistered = false
            }
        }
        // Shared state is cleared only if it still points at this instance. When a newer activity
        // has already replaced activityRef, that instance's references and flags are left intact.
        if (activityRef?.get() === this) {
            activityRef = null
            webViewRef = null
            videoChromeClient = null
            uiForeground = false
            uiWindowFocused = false
        }
        super.onDestroy()
    }

    override fun onPause() {
        // Together with uiWindowFocused this flag feeds isUiForeground, which decides whether
        // paused playback ticks reach the page.
        uiForeground = false
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code is forwarded; PlatformPermissions gets neither the permission
        // names nor the grant results.
        PlatformPermissions.onRequestPermissionsResult(requestCode)
    }

    override fun onResume() {
        super.onResume()
        uiForeground = true
    }

    override fun onWebViewCreate(webView: WebView) {
        super.onWebViewCreate(webView)
        // A weak reference lets the static dispatchers reach the page without keeping a destroyed
        // WebView alive.
        webViewRef = WeakReference(webView)
        // Page script reaches these objects as window.SydeTorSmb and
        // window.SydeTorQuestControl.
        webView.addJavascriptInterface(SmbJsBridge(webView), "SydeTorSmb")
        webView.addJavascriptInterface(QuestControlBridge.Js(), "SydeTorQuestControl")
        Log.i("MainActivity", "SMB JavaScript bridge installed")
        val settings = webView.settings

        // Mark the Quest APK with a custom user-agent suffix.
        if (packageName == "com.sydetor.questvr") {
            // The contains check keeps the suffix from being appended twice if this runs again on
            // the same settings.
            if (!settings.userAgentString.contains("SydeTorQuestVR")) {
                settings.userAgentString = settings.userAgentString + " SydeTorQuestVR"
            }
        }

        // Other builds running on an XR device (head tracking feature, Oculus or Pico
        // manufacturer) get their own user-agent suffix.
        if (packageName != "com.sydetor.questvr") {
            // The system feature is checked first; the manufacturer matches ignore case.
            val isQuestOrPico = packageManager.hasSystemFeature("android.hardware.vr.headtracking") ||
                Build.MANUFACTURER.contains("Oculus", ignoreCase = true) ||
                Build.MANUFACTURER.contains("Pico", ignoreCase = true)
            if (isQuestOrPico) {
                if (!settings.userAgentString.contains("SydeTorXRDevice")) {
                    settings.userAgentString = settings.userAgentString + " SydeTorXRDevice"
                }
            }
        }
        // Wide viewport on and overview mode off keep the page at its own viewport width instead
        // of zooming out to fit. Zoom controls are disabled and text is fixed at 100 percent.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = false
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.textZoom = 100
        // File and content URLs may be loaded, but pages loaded from file URLs get no access to
        // other file URLs or to other origins.
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        // Posted so it runs after this callback returns; if the WebView has no chrome client by
        // then, nothing is installed.
        webView.post { installVideoChromeClient(webView, this) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        uiWindowFocused = hasFocus
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Volatile because it is written on the main thread and read by dispatch methods called
         * from other threads.
         */
        @Volatile internal var webViewRef: WeakReference<WebView>? = null
        /**
         * One thread each for metadata and directory requests keeps those calls strictly in
         * submission order; everything else shares four threads. Daemon threads do not keep the
         * process alive.
         */
        private val smbDirectoryJsExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "SydeTorSmb-directory").apply { isDaemon = true }
        }
        private val smbMetadataJsExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "SydeTorSmb-metadata").apply { isDaemon = true }
        }
        private val smbBackgroundJsExecutor = Executors.newFixedThreadPool(4) { runnable ->
            Thread(runnable, "SydeTorSmb-js").apply { isDaemon = true }
        }
        /**
         * True while a non-playing tick is queued on the WebView, so further non-playing ticks are
         * dropped until that one runs.
         */
        internal val backgroundTickPending = AtomicBoolean(false)
        @Volatile private var uiForeground = false
        @Volatile private var uiWindowFocused = false

        @JvmStatic
        var videoChromeClient: VideoFullscreenChromeClient? = null

        @JvmStatic
        fun isUiForeground(): Boolean = uiForeground && uiWindowFocused

        @JvmStatic
        fun dispatchQuestControl(json: String): Boolean {
            return postQuestControl(json)
        }

        @JvmStatic
        fun dispatchSkyboxMediaBegin(json: String): Boolean {
            // Returns false when no live WebView is held; otherwise it returns whether the post
            // was queued.
            val view = webViewRef?.get() ?: return false
            return view.post(WebViewTaskRunnable(view, json, 1))
        }

        fun postQuestControl(json: String): Boolean {
            val view = webViewRef?.get() ?: return false
            return view.post(WebViewTaskRunnable(view, json, 0))
        }

        @JvmStatic
        var appContext: Context? = null

        @JvmStatic
        var activityRef: WeakReference<MainActivity>? = null

        @JvmStatic
        fun dispatchBackgroundPlaybackTick(positionMs: Long, isPlaying: Boolean) {
            postBackgroundPlaybackTick(positionMs, isPlaying)
        }

        fun postBackgroundPlaybackTick(positionMs: Long, isPlaying: Boolean) {
            // While the page is visible, paused ticks are skipped entirely; playing ticks always
            // pass this check.
            if (isUiForeground() && !isPlaying) return
            val webView = webViewRef?.get() ?: return
            // Worked case: in the background two paused ticks arrive. The first flips the flag and
            // posts, and the second fails compareAndSet and is dropped until the posted task
            // clears the flag. A playing tick skips this check and always posts.
            if (!isPlaying && !backgroundTickPending.compareAndSet(false, true)) return
            webView.post {
                // Cleared before evaluating, and also by playing ticks, so the next paused tick
                // can be queued.
                backgroundTickPending.set(false)
                webView.evaluateJavascript(
                    "window.__sydeTorBackgroundPlayback&&window.__sydeTorBackgroundPlayback(${positionMs}, ${isPlaying});",
                    null,
                )
            }
        }

        private fun onVideoPickResult(result: ActivityResult) {
            MediaPickerBridge.onPickerActivityResult(result.resultCode, result.data)
        }

        internal fun installVideoChromeClient(view: WebView, activity: MainActivity) {
            // Does nothing when the WebView has no chrome client. Otherwise the new client wraps
            // the existing one and is kept in videoChromeClient for callers outside this class.
            val base = view.webChromeClient ?: return
            videoChromeClient = VideoFullscreenChromeClient(activity, base)
            view.webChromeClient = videoChromeClient
            Log.i(TAG, "safe-start webview chrome client installed")
        }
    }

    /**
     * WebView calls these methods from its own JavaScript thread, not the main thread. Synchronous
     * methods block page script until SmbBridge returns, while requestJson returns at once.
     */
    class SmbJsBridge(webView: WebView) {
        /**
         * Held weakly so queued requests do not keep a destroyed WebView alive.
         */
        private val targetWebView = WeakReference(webView)

        @JavascriptInterface
        fun pingJson(): String = "{\"ok\":true,\"bridge\":\"MechanicalEraSmb\"}"

        @JavascriptInterface
        fun requestJson(requestId: String, method: String, argsJson: String) {
            // findScripts runs on the metadata thread. listDir, closeBrowse and saveProfile share
            // the directory thread, so they stay in order. Any other method, unknown ones
            // included, goes to the four-thread pool.
            val executor = when (method) {
                "findScripts" -> smbMetadataJsExecutor
                "listDir", "closeBrowse", "saveProfile" -> smbDirectoryJsExecutor
                else -> smbBackgroundJsExecutor
            }
            executor.execute {
                runSmbRequest(argsJson, method, targetWebView, requestId)
            }
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun testConnectionJson(profileJson: String): String {
            return SmbBridge.testConnectionJson(profileJson)
        }

        @JavascriptInterface
        fun getStartTrace(key: String, route: String): String {
            // Locking the trace instance keeps this read consistent with concurrent stage updates.
            // Returns an empty string when no mark exists for the key or the mark belongs to
            // another route. With open 12, bytes 40, frame 95 and no fault, the result is "[NAS
            // open=12ms bytes=40ms frame=95ms]".
            synchronized(SmbStartTrace) {
                val scope = SmbStartTrace.marks[key] ?: return ""
                if (scope.route != route) return ""
                return "[NAS open=" + scope.open + "ms bytes=" + scope.bytes + "ms frame=" + scope.frame + "ms" + (if (scope.fault.length > 0) " error=" + scope.fault else "") + "]"
            }
        }

        @JavascriptInterface
        fun markDecodedFrame(key: String, route: String) {
            // Records the frame stage for this key and route, the last figure getStartTrace
            // reports.
            SmbStartTrace.advanceStage(key, route, "frame")
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun saveProfileJson(profileJson: String): String {
            return SmbBridge.saveProfileJson(profileJson)
        }

        @JavascriptInterface
        fun listProfilesJson(): String {
            return SmbBridge.listProfilesJson()
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun deleteProfileJson(profileId: String): String {
            return SmbBridge.deleteProfileJson(profileId)
        }

        @JavascriptInterface
        fun closeBrowseJson(profileId: String): String {
            return SmbBridge.closeBrowseJson(profileId)
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun scanLanHostsJson(): String {
            Log.i("MainActivity", "SMB JavaScript bridge scan requested")
            return SmbBridge.scanLanHostsJson()
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun listDirJson(profileId: String, subPath: String, offset: Int, limit: Int): String {
            // Synchronous counterpart of the async listDir request; here offset and limit must be
            // passed, while the async path defaults them to 0 and 120.
            return SmbBridge.listDirJson(profileId, subPath, offset, limit)
        }

        @JavascriptInterface
        @Throws(UnsupportedEncodingException::class)
        fun buildSmbUri(profileId: String, remotePath: String): String {
            return SmbBridge.buildSmbUri(profileId, remotePath)
        }

        companion object {
            private fun runSmbRequest(
                argsJson: String,
                method: String,
                targetWebView: WeakReference<WebView>,
                requestId: String,
            ) {
                var payload: String
                try {
                    // Blank args become an empty object, so methods without arguments still parse.
                    // A missing required key makes getString throw, and the catch below turns that
                    // into an error payload.
                    val argsObject = JSONObject(argsJson.ifBlank { "{}" })
                    payload = when (method) {
                        "testConnection" -> SmbBridge.testConnectionJson(argsObject.getString("profileJson"))
                        "saveProfile" -> SmbBridge.saveProfileJson(argsObject.getString("profileJson"))
                        "deleteProfile" -> SmbBridge.deleteProfileJson(argsObject.getString("profileId"))
                        "closeBrowse" -> SmbBridge.closeBrowseJson(argsObject.getString("profileId"))
                        "scanLanHosts" -> SmbBridge.scanLanHostsJson(argsObject.optBoolean("force", false))
                        "findScripts" -> SmbBridge.findScriptCandidatesJson(
                            argsObject.getString("profileId"),
                            argsObject.optString("subPath"),
                            argsObject.getString("videoName"),
                        )
                        "listDir" -> SmbBridge.listDirJson(
                            argsObject.getString("profileId"),
                            argsObject.optString("subPath", ""),
                            argsObject.optInt("offset", 0),
                            argsObject.optInt("limit", 120),
                        )
                        else -> JSONObject()
                            .put("ok", false)
                            .put("error", "unknown SMB request: $method")
                            .toString()
                    }
                } catch (error: Throwable) {
                    // Any failure, bad JSON included, becomes an ok false payload, so the page
                    // callback still fires while the WebView is alive.
                    Log.e("MainActivity", "async SMB request failed: $method", error)
                    payload = JSONObject()
                        .put("ok", false)
                        .put("error", error.message ?: error.javaClass.simpleName)
                        .toString()
                }
                // If the WebView has been collected, the result is discarded.
                val webView = targetWebView.get() ?: return
                // Both arguments are quoted as JavaScript string literals, so the payload arrives
                // as a JSON string that the page must parse. The optional call skips pages that
                // define no callback.
                val script = "window.__sydeTorSmbComplete?.(" + JSONObject.quote(requestId) + "," + JSONObject.quote(payload) + ");"
                // WebView methods must be called on its UI thread, so the script is posted there
                // instead of being run on the executor thread.
                webView.post { evaluateScript(webView, script) }
            }

            internal fun evaluateScript(webView: WebView, script: String) {
                webView.evaluateJavascript(script, null)
            }
        }
    }
}
