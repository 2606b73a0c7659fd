/*
 * The app's WebView, built by the native core (constructor (Context, String[], String)) and handed
 * to WryActivity.setWebView. The core drives it through the *MainThread methods, evalScript and
 * the settings setters; each navigation asks the core first (shouldOverride), and script results
 * go back to it through onEval. Init scripts are run by RustWebViewClient when a page starts.
 */
package com.sydetor.app

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView

@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class RustWebView(context: Context, val initScripts: Array<String>, val id: String) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    fun setAutoPlay(enable: Boolean) {
        settings.mediaPlaybackRequiresUserGesture = !enable
    }

    fun setUserAgent(ua: String) {
        settings.userAgentString = ua
    }

    fun loadUrlMainThread(url: String) {
        post(WebViewLoader(1, this, url))
    }

    fun loadUrlMainThread(url: String, additionalHttpHeaders: Map<String, String>) {
        post { loadUrl(url, additionalHttpHeaders) }
    }

    fun loadHTMLMainThread(html: String) {
        post(WebViewLoader(0, this, html))
    }

    override fun loadUrl(url: String) {
        if (!shouldOverride(url)) super.loadUrl(url)
    }

    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
        if (!shouldOverride(url)) super.loadUrl(url, additionalHttpHeaders)
    }

    fun evalScript(id: Int, script: String) {
        post { evaluateJavascript(script) { result -> onEval(id, result) } }
    }

    fun clearAllBrowsingData() {
        context.deleteDatabase("webviewCache.db")
        context.deleteDatabase("webview.db")
        clearCache(true)
        clearHistory()
        clearFormData()
    }

    fun getCookies(url: String): String? = CookieManager.getInstance().getCookie(url)

    private external fun shouldOverride(url: String): Boolean
    private external fun onEval(id: Int, result: String)
}
