/*
 * The app's start here. Robolectric is the host: it starts MainActivity the way Android would,
 * with the native stand-in of the Rust core on java.library.path. Then this plays the missing
 * outside parts and no more, from an optional file of calls (-Dcalls=FILE), one a line:
 *   SydeTorSmb listProfilesJson []                      a page call on a JS interface of the WebView
 *   com.sydetor.app.GyroPlugin axesJson []              a native core call of a @JvmStatic entry point
 * A null argument for a Context parameter is the running MainActivity.
 * Each result is printed, the main looper runs, the scripts the app evaluated in the page are
 * printed, and an activity or service that a call started is brought up (another app's activity,
 * such as the system's document picker, is only named by its intent).
 */
package com.sydetor.app.host

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.sydetor.app.MainActivity
import com.sydetor.app.testing.PageScripts
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.time.Duration
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class AppHost {
    private lateinit var activity: MainActivity

    @Test
    fun start() {
        ShadowEnvironment.addExternalDir("sdcard") // the device's primary storage
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(2_000)
        val webView = page(activity)
        println("app up: ${activity.javaClass.simpleName}, page interfaces " +
            listOf("SydeTorSmb", "SydeTorQuestControl", "ipc").filter { shadowOf(webView).getJavascriptInterface(it) != null })
        val file = System.getProperty("calls")?.takeIf { it.isNotBlank() } ?: return
        File(file).readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            val (target, method, args) = line.split(Regex("\\s+"), 3).let { Triple(it[0], it[1], JSONArray(it.getOrElse(2) { "[]" })) }
            val result = runCatching { call(webView, target, method, args) }
            println("< " + result.fold({ it.toString() }, { "error: ${(it.cause ?: it)}" }))
            settle(System.getProperty("settleMs")?.toLong() ?: 1_000)
        }
    }

    private fun page(activity: Activity): WebView =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** Calls on a worker thread, as the page's JS thread or the core's threads do, while the main looper runs. */
    private fun call(webView: WebView, target: String, name: String, args: JSONArray): Any? {
        val receiver: Any? = shadowOf(webView).getJavascriptInterface(target)
        val type = receiver?.javaClass ?: Class.forName(target)
        val method = type.methods.first { it.name == name && it.parameterCount == args.length() &&
            (receiver != null || Modifier.isStatic(it.modifiers)) }
        val future = worker.submit<Any?> { method.invoke(receiver, *convert(method, args)) }
        while (!future.isDone) pump()
        return future.get()
    }

    private fun convert(method: Method, args: JSONArray): Array<Any?> = method.parameterTypes.mapIndexed { i, type ->
        if (args.isNull(i)) activity.takeIf { Context::class.java.isAssignableFrom(type) && type.isInstance(it) } else when (type) {
            Int::class.javaPrimitiveType -> args.getInt(i)
            Long::class.javaPrimitiveType -> args.getLong(i)
            Boolean::class.javaPrimitiveType -> args.getBoolean(i)
            Double::class.javaPrimitiveType -> args.getDouble(i)
            Float::class.javaPrimitiveType -> args.getDouble(i).toFloat()
            ByteArray::class.java -> args.getString(i).toByteArray()
            else -> args.get(i).toString()
        }
    }.toTypedArray()

    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) pump()
    }

    /** Runs what is due on the main looper, prints new page scripts, and starts what was started. */
    private fun pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        val scripts = PageScripts.scripts
        synchronized(scripts) { scripts.forEach { println("page script: $it") }; scripts.clear() }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.nextStartedActivity?.let { intent -> println("started activity ${bring(intent, Activity::class.java)?.simpleName ?: intent}") }
        app.nextStartedService?.let { intent -> bring(intent, Service::class.java)?.let { println("started service ${it.simpleName}") } }
        Thread.sleep(5)
    }

    @Suppress("UNCHECKED_CAST")
    private fun bring(intent: Intent, kind: Class<*>): Class<*>? {
        val type = runCatching { Class.forName(intent.component?.className ?: return null) }.getOrNull() ?: return null
        if (!kind.isAssignableFrom(type)) return null
        if (kind == Activity::class.java) Robolectric.buildActivity(type as Class<Activity>, intent).setup()
        else Robolectric.buildService(type as Class<Service>, intent).create().startCommand(0, 1)
        return type
    }

    companion object {
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "page").apply { isDaemon = true } }
    }
}
