/*
 * Receives the result of a background tick's evaluateJavascript call and clears
 * MainActivity.backgroundTickPending, so the next paused tick can be queued.
 */
package com.sydetor.app

import android.webkit.ValueCallback

class BackgroundTickCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        MainActivity.backgroundTickPending.set(false)
    }
}
