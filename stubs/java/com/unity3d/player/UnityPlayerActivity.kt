/*
 * Stand-in for the Unity player activity that the app packages in its own package (the SKYBOX
 * player, a Unity engine, not rebuilt here). It does the Unity side's part with the launching
 * intent and no more: it hands itself to SkyboxDirectOpen, which reads the playback request's
 * extras. It draws nothing of its own.
 */
package com.unity3d.player

import android.app.Activity
import android.os.Bundle
import com.sydetor.app.SkyboxDirectOpen

class UnityPlayerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SkyboxDirectOpen.start(this)
    }
}
