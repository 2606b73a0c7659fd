/*
 * Receives one result and routes it by kind: 0 means a map of permission grants, any other kind
 * means an activity result, each passed to the matching listener on the client.
 */
package com.sydetor.app

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

internal class PermissionOrResultCallback(
    private val client: RustWebChromeClient,
    private val kind: Int,
) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (kind) {
            0 -> handlePermissions(result as Map<String, Boolean>)
            else -> handleResult(result as ActivityResult)
        }
    }

    private fun handlePermissions(grants: Map<String, Boolean>) {
        if (client.permissionListener != null) {
            // must grant all requested permissions
            var ok = true
            for (entry in grants.entries) {
                // An empty map reports true; a single false entry makes the whole result false.
                ok = ok && entry.value
            }
            client.permissionListener!!.onPermissionResult(ok)
        }
    }

    private fun handleResult(result: ActivityResult) {
        client.activityResultListener?.onActivityResult(result)
    }
}
