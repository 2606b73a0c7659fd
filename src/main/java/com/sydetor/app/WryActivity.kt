/*
 * Hosts a RustWebView and forwards activity lifecycle events to native code loaded from
 * mechanical_era_lib. setWebView stores the view, optionally routes back presses through the
 * WebView history, and then calls the onWebViewCreate hook that subclasses override. Each
 * lifecycle override calls the superclass first and then its matching external function, so native
 * code sees each event after the framework has handled it.
 */
package com.sydetor.app

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

abstract class WryActivity : ComponentActivity() {
    private lateinit var mWebView: RustWebView

    open fun onWebViewCreate(webView: WebView) {}
    open fun getHandleBackNavigation() = true

    fun setWebView(webView: RustWebView) {
        mWebView = webView
        if (getHandleBackNavigation()) {
            // Back walks the WebView history first, then falls through to the activity.
            val callback = object :
                OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack()
                    } else {
                        // Disabling the callback before onBackPressed lets the dispatcher fall
                        // through to the next handler or the default finish; left enabled, the
                        // call would come straight back into this callback. It is re-enabled
                        // afterwards so later presses reach the WebView again.
                        this.isEnabled = false
                        this@WryActivity.onBackPressed()
                        this.isEnabled = true
                    }
                }
            }
            onBackPressedDispatcher.addCallback(this, callback)
        }
        onWebViewCreate(webView)
    }

    fun getAppClass(name: String): Class<*> {
        return Class.forName(name)
    }

    @SuppressLint("WebViewApiAvailability", "ObsoleteSdkInt")
    fun getVersion(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebView.getCurrentWebViewPackage()?.versionName ?: ""
        }
        return try {
            packageManager.getPackageInfo("com.android.chrome", 0).versionName.toString()
        } catch (_: Exception) {
            try {
                packageManager.getPackageInfo("com.android.webview", 0).versionName.toString()
            } catch (_: Exception) {
                ""
            }
        }
    }

    companion object {
        /**
         * Loading the native library when the class is initialized binds the external functions
         * below before any lifecycle callback calls them.
         */
        init {
            System.loadLibrary("mechanical_era_lib")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        create(this)
    }

    override fun onStart() {
        super.onStart()
        start()
    }

    override fun onResume() {
        super.onResume()
        resume()
    }

    override fun onPause() {
        super.onPause()
        pause()
    }

    override fun onStop() {
        super.onStop()
        stop()
    }

    override fun onDestroy() {
        // On destroy, destroy_2 runs before onActivityDestroy.
        super.onDestroy()
        destroy_2()
        onActivityDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        save()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        memory()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        focus(hasFocus)
    }

    /**
     * These are implemented in the native library, so their names and signatures must match its
     * JNI exports.
     */
    private external fun create(activity: WryActivity)
    private external fun start()
    private external fun resume()
    private external fun pause()
    private external fun stop()
    private external fun destroy_2()
    private external fun onActivityDestroy()
    private external fun save()
    private external fun memory()
    private external fun focus(focus: Boolean)
}
