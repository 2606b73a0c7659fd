/*
 * Exposes postMessage to WebView JavaScript and forwards each non-null message, together with the
 * client's current url, to a native ipc function.
 */
package com.sydetor.app

import android.webkit.JavascriptInterface

class Ipc(val webViewClient: RustWebViewClient) {
  @JavascriptInterface
  fun postMessage(message: String?) {
    if (message != null) {
      ipc(webViewClient.url, message)
    }
  }

  private external fun ipc(url: String, message: String)

  companion object {
    // Loads the native library when the class initializes, before ipc can be called.
    init {
      System.loadLibrary("mechanical_era_lib")
    }
  }
}
