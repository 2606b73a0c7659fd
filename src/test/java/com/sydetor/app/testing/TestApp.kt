/*
 * Starts the app as the program does (MainActivity under Robolectric, with the native stand-in of
 * the core creating the WebView) and runs the main looper in real time while worker threads of
 * the app do their part.
 */
package com.sydetor.app.testing

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.sydetor.app.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object TestApp {
    /** MainActivity resumed, with the delayed startup steps (up to 1500 ms) run. */
    fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))
        return activity
    }

    fun page(activity: MainActivity): WebView =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** Runs the main looper until [done] or [timeoutMs] of real time. */
    fun pump(timeoutMs: Long = 5_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(5)
        }
        return done()
    }
}
