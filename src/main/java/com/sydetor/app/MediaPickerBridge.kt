/*
 * Lets a background (native) thread pick a video through the activity-result launcher that
 * MainActivity attaches. openPicker runs on the main thread (TaskRunnable kind 3): it keeps the
 * callback and latch and launches a document picker for videos. onPickerActivityResult hands the
 * picked Uri (null when cancelled or with no launcher) to the callback and counts the latch down,
 * releasing the waiting thread.
 */
package com.sydetor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.util.concurrent.CountDownLatch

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
