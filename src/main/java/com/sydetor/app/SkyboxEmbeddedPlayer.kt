/*
 * Launches the Unity player activity packaged in this same app, either with a playback request or
 * with no extras at all. open first registers the source and id with VrScriptSyncBridge, then
 * sends an explicit VR-category intent whose string extras are keyed by the EXTRA_ constants.
 * openNetworkBrowser sends the same intent with no extras.
 */
package com.sydetor.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent

object SkyboxEmbeddedPlayer {
    /**
     * Resolved against context.packageName, so the activity must live in this app's own package.
     */
    private const val UNITY_ACTIVITY = "com.unity3d.player.UnityPlayerActivity"

    const val EXTRA_SOURCE = "mechanical_source"
    const val EXTRA_DISPLAY_NAME = "mechanical_display_name"
    const val EXTRA_PROJECTION = "mechanical_projection"
    const val EXTRA_STEREO = "mechanical_stereo"
    const val EXTRA_SOURCE_ID = "mechanical_source_id"

    @JvmStatic
    fun open(
        context: Context,
        source: String,
        displayName: String,
        projection: String?,
        stereo: String?,
        sourceId: String?,
    ) {
        // Register the playback with the sync bridge before handing over to Unity.
        VrScriptSyncBridge.registerSkyboxPlayback(source, sourceId)
        // Null projection and stereo become "auto", and a null sourceId becomes an empty string,
        // so the receiver always gets string values.
        val intent = Intent(Intent.ACTION_MAIN)
            .setComponent(ComponentName(context.packageName, UNITY_ACTIVITY))
            .addCategory("com.oculus.intent.category.VR")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_SOURCE, source)
            .putExtra(EXTRA_DISPLAY_NAME, displayName)
            .putExtra(EXTRA_PROJECTION, projection ?: "auto")
            .putExtra(EXTRA_STEREO, stereo ?: "auto")
            .putExtra(EXTRA_SOURCE_ID, sourceId ?: "")
        // FLAG_ACTIVITY_NEW_TASK allows launching from a non-activity context. CLEAR_TOP removes
        // any activities stacked above an existing Unity instance.
        context.startActivity(intent)
    }

    /** Opens the Unity activity without any playback extras. */
    @JvmStatic
    fun openNetworkBrowser(context: Context) {
        val intent = Intent(Intent.ACTION_MAIN)
            .setComponent(ComponentName(context.packageName, UNITY_ACTIVITY))
            .addCategory("com.oculus.intent.category.VR")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(intent)
    }
}
