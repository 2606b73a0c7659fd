/*
 * Subclasses build an Intent from an input and parse the returned code and Intent; synchronous
 * resolution defaults to null.
 */
package contract

import android.content.Intent
import androidx.fragment.app.v_2
import result.SynchronousResult

abstract class IntentResultContract {
    abstract fun createIntent(context: v_2, input: Any?): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): Any?
    open fun resolveSynchronous(context: v_2, input: Any?): SynchronousResult? = null
}
