/*
 * The WebViewClient the native core sets on the RustWebView. It keeps the URL of the page being
 * loaded (read by Ipc with each message) and runs the view's init scripts when a page starts.
 */
package com.sydetor.app

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class RustWebViewClient(context: Context) : WebViewClient() {
    var url: String = "about:blank"

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        this.url = url
        (view as? RustWebView)?.initScripts?.forEach { view.evaluateJavascript(it, null) }
        super.onPageStarted(view, url, favicon)
    }
}
