/*
 * Exposes a thread-safe owner map as a plain Java field.
 */
package com.sydetor.app

import java.util.concurrent.ConcurrentHashMap

internal class VrKeepAliveOwners {
    @JvmField
    val owners = ConcurrentHashMap<Any, Any>()
}
