/*
 * Formats a number's low byte as two lowercase hex digits, so 255 gives ff.
 */
package com.sydetor.app

import kotlin.jvm.functions.Function1

internal object SmbBridgeWarmSessionKeySecretHashFormatter : Function1<Any?, String> {
    override fun invoke(value: Any?): String = "%02x".format((value as Number).toByte())
}
