/*
 * Issues increasing tokens so only the latest begin() is current. matches checks both the token
 * and the trimmed, lowercased source id, and ownerForToken returns ownerId only for the
 * active positive token.
 */
package com.sydetor.app

class VrBuiltinScriptLease {
    var sequence = 0L
    var activeToken = 0L
    var sourceKey: String? = null
    var ownerId = 0L

    @Synchronized
    fun begin(sourceId: String): Long {
        sequence += 1L
        activeToken = sequence
        sourceKey = sourceId.trim().lowercase()
        ownerId = 0L
        return activeToken
    }

    @Synchronized
    fun matches(token: Long, sourceId: String): Boolean =
        token > 0L && token == activeToken && sourceKey == sourceId.trim().lowercase()

    @Synchronized
    fun ownerForToken(token: Long): Long = if (token == activeToken && token > 0L) ownerId else 0L
}
