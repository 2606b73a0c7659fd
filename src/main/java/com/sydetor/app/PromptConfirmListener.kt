/*
 * Closes the prompt dialog and confirms the JavaScript prompt with the typed text, after
 * characters at or below a space are trimmed from both ends.
 */
package com.sydetor.app

import android.content.DialogInterface
import android.widget.EditText

internal class PromptConfirmListener(
    private val edit: EditText,
    private val result: android.webkit.JsPromptResult,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, button: Int) {
        dialog.dismiss()
        val newText = edit.text.toString().trim { it <= ' ' }
        result.confirm(newText)
    }
}
