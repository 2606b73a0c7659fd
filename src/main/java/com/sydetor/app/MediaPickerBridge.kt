/*
 * Lets a background (native) thread pick a video through the activity-result launcher that
 * MainActivity attaches. openPicker runs on the main thread (TaskRunnable kind 3): it keeps the
 * callback and latch and launches a document picker for videos. onPickerActivityResult hands the
 * picked Uri (null when cancelled or with no launcher) to the callback and counts the latch down,
 * releasing the waiting thread. pickVideoSync is the core's blocking pick that posts it and waits.
 */
package com.sydetor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object MediaPickerBridge {
    private var launcher: ((Intent) -> Unit)? = null
    private var pendingCallback: ((Uri?) -> Unit)? = null
    private var pendingLatch: CountDownLatch? = null

    fun attachLauncher(launch: (Intent) -> Unit) {
        launcher = launch
    }

    fun openPicker(callback: (Uri?) -> Unit, latch: CountDownLatch) {
        pendingCallback = callback
        pendingLatch = latch
        val launch = launcher ?: return finish(null)
        launch(
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("video/*")
        )
    }

    /**
     * Posts the picker to the main thread and blocks until it answers or the timeout passes.
     * Returns the picked Uri as a string, or null when cancelled or timed out. Refused (null) on
     * the main thread, whose wait would keep the picker from ever starting.
     */
    @JvmStatic
    fun pickVideoSync(timeoutSec: Long = 180L): String? {
        if (Looper.myLooper() == Looper.getMainLooper()) return null
        var picked: Uri? = null
        val latch = CountDownLatch(1)
        Handler(Looper.getMainLooper()).post(TaskRunnable(3, { uri: Uri? -> picked = uri }, latch))
        latch.await(timeoutSec, TimeUnit.SECONDS)
        return picked?.toString()
    }

    fun onPickerActivityResult(resultCode: Int, data: Intent?) {
        finish(if (resultCode == Activity.RESULT_OK) data?.data else null)
    }

    private fun finish(uri: Uri?) {
        val callback = pendingCallback
        val latch = pendingLatch
        pendingCallback = null
        pendingLatch = null
        callback?.invoke(uri)
        latch?.countDown()
    }
}
