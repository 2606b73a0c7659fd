/*
 * Handles a JavaScript dialog being cancelled rather than answered by dismissing it and cancelling
 * its result. Kinds 0 and 1 behave the same, and any other kind treats the result as a prompt.
 */
package com.sydetor.app

import android.content.DialogInterface

internal class JsResultCancelListener(
    private val result: android.webkit.JsResult,
    private val kind: Int,
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        when (kind) {
            0 -> dismissAndCancel(dialog)
            1 -> dismissAndReject(dialog)
            else -> dismissAndCancelPrompt(dialog)
        }
    }

    private fun dismissAndCancelPrompt(dialog: DialogInterface) {
        // Kinds other than 0 and 1 need a JsPromptResult, or this cast throws.
        val promptResult = result as android.webkit.JsPromptResult
        dialog.dismiss()
        promptResult.cancel()
    }

    private fun dismissAndReject(dialog: DialogInterface) {
        dialog.dismiss()
        result.cancel()
    }

    private fun dismissAndCancel(dialog: DialogInterface) {
        dialog.dismiss()
        result.cancel()
    }
}
