/*
 * The page's side of evaluateJavascript: every script the app runs in its WebView is kept, in
 * order, for the start (AppHost) and the tests to read.
 */
package com.sydetor.app.testing

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class PageScripts : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        synchronized(scripts) { scripts += script }
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}
