/*
 * Test stand-in for the Unity player's message entry, which SkyboxDirectOpen finds by reflection:
 * keeps each message as "object.method(argument)".
 */
package com.unity3d.player

object UnityPlayer {
    val messages = mutableListOf<String>()

    @JvmStatic
    fun UnitySendMessage(gameObject: String, method: String, argument: String) {
        synchronized(messages) { messages += "$gameObject.$method($argument)" }
    }
}
