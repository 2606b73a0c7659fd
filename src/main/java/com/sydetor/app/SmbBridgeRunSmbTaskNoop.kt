/*
 * A one-argument callback that ignores its argument and does nothing.
 */
package com.sydetor.app

import kotlin.jvm.functions.Function1

internal object SmbBridgeRunSmbTaskNoop : Function1<Any?, Unit> {
    override fun invoke(value: Any?) = Unit
}
