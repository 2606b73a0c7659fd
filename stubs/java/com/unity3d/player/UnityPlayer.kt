/*
 * Stand-in for the Unity player's message entry (the SKYBOX player the app packages is a Unity
 * engine, not rebuilt here), which SkyboxDirectOpen finds by reflection: it logs each message and
 * keeps it as "object.method(argument)".
 */
package com.unity3d.player

import android.util.Log

object UnityPlayer {
    val messages = mutableListOf<String>()

    @JvmStatic
    fun UnitySendMessage(gameObject: String, method: String, argument: String) {
        Log.i("UnityPlayer", "$gameObject.$method($argument)")
        synchronized(messages) { messages += "$gameObject.$method($argument)" }
    }
}
