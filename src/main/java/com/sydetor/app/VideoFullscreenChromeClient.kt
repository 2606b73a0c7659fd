/*
 * Wraps another WebChromeClient and draws HTML5 element fullscreen itself: the page's view is laid
 * over the whole window decor with immersive system UI flags, then removed with the earlier flags
 * restored. Every other callback listed goes straight to the delegate. customView,
 * customViewCallback and savedSystemUiVisibility are set together on show and cleared together on
 * hide, so the saved flags come back only when hide follows a show.
 */
package com.sydetor.app


import android.net.Uri
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.ViewCompat

/**
 * Wraps a delegate {@link WebChromeClient} and adds {@link #onShowCustomView} /
 * {@link #onHideCustomView} so the HTML5 <video> fullscreen element can occupy the whole
 * window.
 */
class VideoFullscreenChromeClient(
    private val activity: MainActivity,
    private val delegate: WebChromeClient,
) : WebChromeClient() {

    /**
     * This is non-null exactly while this class shows a fullscreen view.
     */
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null
    private var savedSystemUiVisibility: Int? = null

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A second request while a view is shown is refused by telling its callback that it is
        // already hidden.
        if (customView != null) {
            callback?.onCustomViewHidden()
            return
        }
        // With a null view or callback, nothing is attached here and the delegate decides what
        // happens.
        if (view == null || callback == null) {
            delegate.onShowCustomView(view, callback)
            return
        }
        customView = view
        customViewCallback = callback
        // The cast requires the decor view to be a FrameLayout, so the view can cover everything
        // at full size.
        val decor = activity.window.decorView as FrameLayout
        // The flags are saved before being changed, so onHideCustomView can put back the exact
        // previous value.
        savedSystemUiVisibility = decor.systemUiVisibility
        decor.addView(
            view,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // These flags hide the status and navigation bars, and sticky immersive mode lets a swipe
        // reveal them briefly without leaving fullscreen.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    override fun onHideCustomView() {
        customView?.let { v ->
            val decor = activity.window.decorView as FrameLayout
            decor.removeView(v)
        }
        customView = null
        // WebView is told the element is hidden only after the view has left the decor.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        savedSystemUiVisibility?.let { flags ->
            activity.window.decorView.systemUiVisibility = flags
        }
        savedSystemUiVisibility = null
        activity.findViewById<View>(android.R.id.content)?.let { content ->
            ViewCompat.requestApplyInsets(content)
        }
        // The delegate is notified after local cleanup, even when this class had no view showing.
        delegate.onHideCustomView()
    }

    /**
     * From here on, every override forwards unchanged, so the delegate keeps its own file chooser,
     * permission, dialog, console and progress behaviour.
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean = delegate.onShowFileChooser(webView, filePathCallback, fileChooserParams)

    override fun onPermissionRequest(request: PermissionRequest?) =
        delegate.onPermissionRequest(request)

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?,
    ) = delegate.onGeolocationPermissionsShowPrompt(origin, callback)

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
        delegate.onJsAlert(view, url, message, result)

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
        delegate.onJsConfirm(view, url, message, result)

    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?,
    ): Boolean = delegate.onJsPrompt(view, url, message, defaultValue, result)

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean =
        delegate.onConsoleMessage(consoleMessage)

    override fun onProgressChanged(view: WebView?, newProgress: Int) =
        delegate.onProgressChanged(view, newProgress)

    override fun onReceivedTitle(view: WebView?, title: String?) =
        delegate.onReceivedTitle(view, title)
}
