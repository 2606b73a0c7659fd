/*
 * Packs one of five deferred jobs into a Runnable. kind picks the target, and the two Any
 * arguments are cast to that target's parameter types when run. Kinds 0 through 3 map to fixed
 * calls, every other value opens a built-in script session and stores its id in the LongRef, and
 * mismatched arguments throw ClassCastException.
 */
package com.sydetor.app

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class TaskRunnable(
    private val kind: Int,
    private val first: Any,
    private val second: Any,
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> VrLocalCacheBridge.runJob(first as Context, second as VrLocalCacheBridge.CacheJob)
            1 -> BleBridge.closeGattSession(first as BleBridge.Session.Ble, second as CountDownLatch)
            2 -> MainActivity.installVideoChromeClient(first as WebView, second as MainActivity)
            3 -> MediaPickerBridge.openPicker(first as (Uri?) -> Unit, second as CountDownLatch)
            else -> (second as Ref.LongRef).element = VrScriptSyncBridge.beginBuiltinSession(first as String)
        }
    }
}
