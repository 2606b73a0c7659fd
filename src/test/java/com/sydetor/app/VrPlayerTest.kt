package com.sydetor.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import androidx.media3.exoplayer.ExoPlayer
import com.sydetor.app.testing.TestApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.concurrent.Executors

/** A short silent WAV (16-bit mono, 8 kHz) that ExoPlayer's WAV extractor and raw-PCM path accept. */
internal fun wavFile(name: String, seconds: Int = 30): File {
    val data = 8_000 * 2 * seconds
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data)
        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data)
    return Files.createTempDirectory("vr").resolve(name).toFile().apply { writeBytes(header.array() + ByteArray(data)) }
}

@Suppress("UNCHECKED_CAST")
internal fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

@RunWith(RobolectricTestRunner::class)
class VrPlayerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs [call] on a worker thread, as the page's JS thread does, bringing up the services it starts. */
    private fun <T> onWorker(call: () -> T): T {
        val future = Executors.newSingleThreadExecutor().submit(call)
        TestApp.pump(10_000) {
            shadowOf(app).nextStartedService?.let { Robolectric.buildService(PlaybackKeepAliveService::class.java, it).create().startCommand(0, 1) }
            future.isDone
        }
        return future.get()
    }

    private fun install(pkg: String, label: String, vararg filters: IntentFilter) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg })
        val component = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
        filters.forEach { pm.addIntentFilterForActivity(component, it) }
    }

    @Test
    fun launchesInstalledAndBuiltInPlayers() {
        TestApp.start()
        val url = "http://127.0.0.1:8080/v/clip.mp4"
        val view = IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http")
        }
        val launcher = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        install("org.example.browser", "Web Browser", view)
        install("com.deovr.gearvr", "DeoVR", view, launcher)

        val players = JSONObject(VrPlayerBridge.listPlayersJson(url)).getJSONArray("players")
        assertEquals("com.deovr.gearvr", players.getJSONObject(0).getString("packageName"))
        assertTrue(players.getJSONObject(0).getBoolean("recommended"))
        assertTrue((0 until players.length()).map { players.getJSONObject(it) }
            .filter { it.getString("packageName") == "org.example.browser" }.all { it.getBoolean("isBrowser") && !it.getBoolean("recommended") })

        val missing = JSONObject(onWorker { VrPlayerBridge.launchPlayerWithFormatJson("heresphere", url, "Clip", null, null, null, null) })
        assertFalse(missing.getBoolean("ok"))
        assertEquals(0, missing.getJSONArray("players").length())

        val external = JSONObject(onWorker { VrPlayerBridge.launchPlayerWithFormatJson("deovr", url, "Clip", null, null, null, null) })
        assertTrue(external.toString(), external.getBoolean("ok"))
        val sent = shadowOf(app).nextStartedActivity
        assertEquals("com.deovr.gearvr", sent.`package`)
        assertEquals(url, sent.getStringExtra("videoUrl"))

        val builtin = JSONObject(onWorker { VrPlayerBridge.launchPlayerWithFormatJson("builtin", url, "Clip", "vr180", "lr", null, "src-1") })
        assertTrue(builtin.getBoolean("ok"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(BuiltInVrPlayerActivity::class.java.name, started.component?.className)
        assertEquals("vr180", started.getStringExtra("projection"))
        assertEquals(builtin.getLong("builtinSessionId"), started.getLongExtra("builtinSessionId", 0))
        assertTrue(builtin.getLong("builtinSessionId") > 0)
    }
}
