/*
 * Dismisses a JavaScript dialog when a button is clicked and settles its result by kind: 0 and 2
 * confirm, 1 cancels, and any other kind cancels it as a prompt.
 */
package com.sydetor.app

import android.content.DialogInterface

internal class JsResultClickListener(
    private val result: android.webkit.JsResult,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, button: Int) {
        when (kind) {
            0 -> dismissAndConfirm(dialog)
            1 -> dismissAndCancel(dialog)
            2 -> dismissAndAccept(dialog)
            else -> dismissAndCancelPrompt(dialog)
        }
    }

    private fun dismissAndConfirm(dialog: DialogInterface) {
        dialog.dismiss()
        result.confirm()
    }

    private fun dismissAndAccept(dialog: DialogInterface) {
        dialog.dismiss()
        result.confirm()
    }

    private fun dismissAndCancel(dialog: DialogInterface) {
        dialog.dismiss()
        result.cancel()
    }

    private fun dismissAndCancelPrompt(dialog: DialogInterface) {
        // Kinds above 2 need the result to be a JsPromptResult, or this cast throws.
        val promptResult = result as android.webkit.JsPromptResult
        dialog.dismiss()
        promptResult.cancel()
    }
}
