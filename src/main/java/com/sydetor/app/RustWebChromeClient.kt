/*
 * The WebChromeClient the native core builds for the activity (constructor (WryActivity)) and sets
 * on the RustWebView; MainActivity wraps it in VideoFullscreenChromeClient. Its constructor
 * registers a permission and an activity-result launcher whose PermissionOrResultCallback passes
 * results to the listeners set here. A page's file input launches the chooser's intent and a
 * media capture request the matching runtime permissions through them. JS alert, confirm and
 * prompt open an AlertDialog whose buttons and cancel settle the JsResult through the JsResult and
 * prompt listeners.
 */
package com.sydetor.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

@Suppress("UNCHECKED_CAST")
class RustWebChromeClient(private val activity: WryActivity) : WebChromeClient() {
    fun interface PermissionListener {
        fun onPermissionResult(granted: Boolean)
    }

    fun interface ActivityResultListener {
        fun onActivityResult(result: ActivityResult)
    }

    var permissionListener: PermissionListener? = null
    var activityResultListener: ActivityResultListener? = null

    val permissionLauncher: ActivityResultLauncher<Array<String>> = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        PermissionOrResultCallback(this, 0) as ActivityResultCallback<Map<String, Boolean>>,
    )
    val activityLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        PermissionOrResultCallback(this, 1) as ActivityResultCallback<ActivityResult>,
    )

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        // Each picked Uri (several with a multiple input) goes to the page; cancelling sends null.
        activityResultListener = ActivityResultListener { result ->
            val data = result.data?.takeIf { result.resultCode == Activity.RESULT_OK }
            val clip = data?.clipData
            filePathCallback.onReceiveValue(
                if (clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri } else data?.data?.let { arrayOf(it) }
            )
        }
        activityLauncher.launch(fileChooserParams.createIntent())
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val permissions = request.resources.mapNotNull {
            when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                else -> null
            }
        }
        permissionListener = PermissionListener { granted ->
            if (granted) request.grant(request.resources) else request.deny()
        }
        permissionLauncher.launch(permissions.toTypedArray())
    }

    override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        if (activity.isFinishing) return true
        AlertDialog.Builder(view.context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, JsResultClickListener(result, 0))
            .setOnCancelListener(JsResultCancelListener(result, 0))
            .create().show()
        return true
    }

    override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        if (activity.isFinishing) return true
        AlertDialog.Builder(view.context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, JsResultClickListener(result, 2))
            .setNegativeButton(android.R.string.cancel, JsResultClickListener(result, 1))
            .setOnCancelListener(JsResultCancelListener(result, 1))
            .create().show()
        return true
    }

    override fun onJsPrompt(
        view: WebView,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult,
    ): Boolean {
        if (activity.isFinishing) return true
        val input = EditText(view.context)
        input.setText(defaultValue)
        AlertDialog.Builder(view.context)
            .setMessage(message)
            .setView(input)
            .setPositiveButton(android.R.string.ok, PromptConfirmListener(input, result))
            .setNegativeButton(android.R.string.cancel, JsResultClickListener(result, 3))
            .setOnCancelListener(JsResultCancelListener(result, 2))
            .create().show()
        return true
    }
}
