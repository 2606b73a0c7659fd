/*
 * Delivers a background tick, with the captured timestamp, to the page's optional window hook.
 * When the UI is active and the tick isn't forced, it only clears backgroundTickPending; a failed
 * evaluateJavascript call clears the flag too.
 */
package com.sydetor.app

import android.webkit.WebView

class BackgroundTickRunnable(
    private val force: Boolean,
    private val webView: WebView,
    private val nowMs: Long
) : Runnable {
    override fun run() {
        if (MainActivity.isUiForeground() && !force) {
            MainActivity.backgroundTickPending.set(false)
            return
        }
        try {
            webView.evaluateJavascript(
                "window.__sydeTorOnNativeBackgroundTick?.($nowMs);",
                BackgroundTickCallback()
            )
        } catch (e: Exception) {
            MainActivity.backgroundTickPending.set(false)
        }
    }
}
