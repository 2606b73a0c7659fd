/*
 * As a Runnable, it waits to load until whatever it is handed to calls run. Kind 0 takes text as
 * HTML markup with a null encoding, and every other kind takes it as a URL.
 */
package com.sydetor.app

/** Loads either HTML data or a URL into a [RustWebView]. */
internal class WebViewLoader(
    private val kind: Int,
    private val webView: RustWebView,
    private val text: String,
) : Runnable {
    override fun run() {
        when(kind) {
            0 -> loadData(webView, text)
            else -> loadUrl(webView, text)
        }
    }

    private fun loadData(webView: RustWebView, data: String) {
        webView.loadData(data, "text/html", null)
    }

    private fun loadUrl(webView: RustWebView, url: String) {
        webView.loadUrl(url)
    }
}
