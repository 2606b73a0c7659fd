/*
 * Runs a WebView task chosen by a token: it dispatches one of two custom window events, hands a
 * script to SmbJsBridge, or loads a URL.
 */
package com.sydetor.app

import android.webkit.WebView

class WebViewTaskRunnable(
    private val webView: WebView,
    private val payload: String,
    private val token: Int
) : Runnable {
    override fun run() {
        when (token) {
            0 -> {
                // The payload is spliced in as the event's detail expression, so it must already
                // be valid JavaScript such as a JSON object; runCatching discards any exception.
                val script = "window.dispatchEvent(new CustomEvent('mechanical-era-quest-control',{detail:" +
                    payload +
                    "}));"
                runCatching { webView.evaluateJavascript(script, null) }
            }
            1 -> {
                val script = "window.dispatchEvent(new CustomEvent('mechanical-era-skybox-media-begin',{detail:" +
                    payload +
                    "}));"
                runCatching { webView.evaluateJavascript(script, null) }
            }
            2 -> MainActivity.SmbJsBridge.evaluateScript(webView, payload)
            else -> webView.loadUrl(payload)
        }
    }
}
