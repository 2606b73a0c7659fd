/*
 * Shared volatile playback state; matchesSession accepts only a positive id equal to sessionId
 * while playback is both playing and ready.
 */
package com.sydetor.app

object BuiltInVrPlaybackClock {
    @Volatile @JvmField var sessionId: Long = 0L
    @Volatile @JvmField var playing: Boolean = false
    @Volatile @JvmField var ready: Boolean = false
    @Volatile @JvmField var position: Long = 0L

    @Synchronized
    fun matchesSession(id: Long): Boolean =
        id > 0L && sessionId == id && playing && ready
}
