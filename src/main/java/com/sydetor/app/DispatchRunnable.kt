/*
 * Runs one of several tasks chosen by an integer token and casts the payload to the type that
 * token expects. A payload of the wrong type for its token throws ClassCastException when the task
 * runs.
 */
package com.sydetor.app

import android.util.Log
import android.view.View
import androidx.core.view.ViewCompat

class DispatchRunnable(
    private val token: Int,
    private val payload: Any
) : Runnable {
    override fun run() {
        when (token) {
            0 -> BleBridge.disconnectGatt(payload as BleBridge.Session)
            1 -> BuiltInVrPlayerActivity.redrawHudNow(payload as BuiltInVrPlayerActivity)
            2 -> ViewCompat.requestApplyInsets(payload as View)
            3 -> PlatformPermissions.runOnMainBlockingLambda(payload as () -> Unit)
            else -> {
                // Any other token starts the VR HTTP server. On failure the service's
                // httpBootstrapStarted flag is cleared, so the bootstrap is not left marked as
                // begun.
                val service = payload as PlaybackKeepAliveService
                try {
                    Log.i(
                        "VrKeepAliveService",
                        "VR HTTP server ready on port " + VideoHttpServer.ensureStarted(service.applicationContext)
                    )
                } catch (e: Throwable) {
                    Log.e("VrKeepAliveService", "VR HTTP server bootstrap failed", e)
                    service.httpBootstrapStarted.set(false)
                }
            }
        }
    }
}
