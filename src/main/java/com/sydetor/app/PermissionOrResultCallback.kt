/*
 * Receives one result and routes it by kind: 0 means a map of permission grants, any other kind
 * means an activity result, each passed to the matching listener on the client.
 */
package com.sydetor.app

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

internal class PermissionOrResultCallback(
    private val self: RustWebChromeClient,
    private val kind: Int,
) : ActivityResultCallback<Any?> {
    override fun onActivityResult(o: Any?) {
        when (kind) {
            0 -> handlePermissions(o as Map<String, Boolean>)
            else -> handleResult(o as ActivityResult)
        }
    }

    private fun handlePermissions(o: Map<String, Boolean>) {
        if (self.permissionListener != null) {
            // must grant all requested permissions
            var ok = true
            for (entry in o.entries) {
                // An empty map reports true; a single false entry makes the whole result false.
                ok = ok && entry.value
            }
            self.permissionListener!!.onPermissionResult(ok)
        }
    }

    private fun handleResult(o: ActivityResult) {
        self.activityResultListener?.onActivityResult(o)
    }
}
