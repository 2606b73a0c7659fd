/*
 * Subclasses build an Intent from an input and parse the returned code and Intent; synchronous
 * resolution defaults to null.
 */
package contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

abstract class IntentResultContract<I, O> : ActivityResultContract<I, O>() {
    abstract override fun createIntent(context: Context, input: I): Intent
    abstract override fun parseResult(resultCode: Int, intent: Intent?): O
    override fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? = null
}
