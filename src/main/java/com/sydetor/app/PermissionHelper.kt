/*
 * Reports whether every permission in a list is granted for a context.
 */
package com.sydetor.app

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionHelper {
    /**
     * Check if all specified permissions are already granted.
     */
    fun hasPermissions(context: Context?, permissions: Array<String>): Boolean {
        // Stops at the first permission that is not granted; an empty array yields true.
        return permissions.all {
            ContextCompat.checkSelfPermission(context!!, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
