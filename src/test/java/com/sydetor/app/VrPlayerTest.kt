/*
 * Drives the player bridge and BuiltInVrPlayerActivity under Robolectric: listing and launching
 * installed and built-in players, pointer gestures on the HUD, playback controls whose settings
 * come back after a relaunch, and the spherical preview used when the headset runtime is absent.
 * The media is a silent WAV written to a temp directory. Tests read private activity state through
 * field, and they inject controller input by reflectively invoking OpenXrVideoBridge's static
 * up-calls, each followed by a TestApp.pump turn so posted work runs. HUD taps look up cells in
 * the renderer's current scene, so they follow the layout as it is drawn.
 */
package com.sydetor.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView
import androidx.media3.ui.PlayerView
import com.sydetor.app.testing.TestApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

/**
 * A silent A-law WAV (mono, 8 kHz): ExoPlayer's extractor reads it; with no decoder under Robolectric its track is
 * left unselected and the player runs on its own clock, in the looper's time.
 */
internal fun wavFile(name: String, seconds: Int = 60): File {
    // One byte per sample at 8,000 samples per second, so 60 s gives 480,000 data bytes.
    val data = 8_000 * seconds
    // The RIFF size is 36 + data, which is the 44-byte header less the 8 bytes of the tag and the
    // size field; the fmt chunk then gives format 6, 1 channel, 8,000 Hz, 8,000 bytes per second,
    // block align 1 and 8 bits.
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data)
        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(6).putShort(1).putInt(8_000).putInt(8_000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(data)
    // Each call writes into a fresh temp directory, so equal names do not collide; the sample
    // bytes are all zero.
    return Files.createTempDirectory("vr").resolve(name).toFile().apply { writeBytes(header.array() + ByteArray(data)) }
}

/**
 * getDeclaredField sees only fields declared on the receiver's own class, not inherited ones, and
 * the unchecked cast means a wrong T only fails where the value is used.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

@RunWith(RobolectricTestRunner::class)
class VrPlayerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs [call] on a worker thread, as the page's JS thread does, bringing up the services it starts. */
    private fun <T> onWorker(call: () -> T): T {
        // The call may wait on work the main thread must do, so the looper is pumped until the
        // future is done rather than blocking on get at once.
        val future = Executors.newSingleThreadExecutor().submit(call)
        TestApp.pump(10_000) {
            // Robolectric only records a started service, so each requested
            // PlaybackKeepAliveService is created and given its start command here, letting the
            // call go on.
            shadowOf(app).nextStartedService?.let { Robolectric.buildService(PlaybackKeepAliveService::class.java, it).create().startCommand(0, 1) }
            future.isDone
        }
        // Any exception the call threw is rethrown here, wrapped in an ExecutionException.
        return future.get()
    }

    /**
     * Registers a package with one activity named <pkg>.Main, the given label and intent filters,
     * so package-manager queries for those intents find it.
     */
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
        // The browser only handles http VIEW intents, while the DeoVR package handles VIEW and is
        // also launchable.
        install("org.example.browser", "Web Browser", view)
        install("com.deovr.gearvr", "DeoVR", view, launcher)

        // The DeoVR package is listed first and recommended, and every browser entry is flagged
        // isBrowser and not recommended.
        val players = JSONObject(VrPlayerBridge.listPlayersJson(url)).getJSONArray("players")
        assertEquals("com.deovr.gearvr", players.getJSONObject(0).getString("packageName"))
        assertTrue(players.getJSONObject(0).getBoolean("recommended"))
        assertTrue((0 until players.length()).map { players.getJSONObject(it) }
            .filter { it.getString("packageName") == "org.example.browser" }.all { it.getBoolean("isBrowser") && !it.getBoolean("recommended") })

        // No heresphere player is installed, so the launch fails and lists no players.
        val missing = JSONObject(onWorker { VrPlayerBridge.launchPlayerWithFormatJson("heresphere", url, "Clip", null, null, null, null) })
        assertFalse(missing.getBoolean("ok"))
        assertEquals(0, missing.getJSONArray("players").length())

        val external = JSONObject(onWorker { VrPlayerBridge.launchPlayerWithFormatJson("deovr", url, "Clip", null, null, null, null) })
        assertTrue(external.toString(), external.getBoolean("ok"))
        // The external launch goes to the DeoVR package and carries the URL in the videoUrl extra.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals("com.deovr.gearvr", sent.`package`)
        assertEquals(url, sent.getStringExtra("videoUrl"))

        // A built-in launch starts BuiltInVrPlayerActivity with the format extras and a positive
        // session id that matches the one returned to the caller.
        val builtin = JSONObject(onWorker { VrPlayerBridge.launchPlayerWithFormatJson("builtin", url, "Clip", "vr180", "lr", null, "src-1") })
        assertTrue(builtin.getBoolean("ok"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(BuiltInVrPlayerActivity::class.java.name, started.component?.className)
        assertEquals("vr180", started.getStringExtra("projection"))
        assertEquals(builtin.getLong("builtinSessionId"), started.getLongExtra("builtinSessionId", 0))
        assertTrue(builtin.getLong("builtinSessionId") > 0)
    }

    /** The runtime's JNI up-call [name] (onNativeControl / onNativePointer), then the main looper's turn. */
    private fun native(name: String, vararg args: Any) {
        // The first declared method with this name is made accessible and invoked with a null
        // receiver, as a static call, and then the looper gets 150 ms.
        OpenXrVideoBridge::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(null, *args)
        TestApp.pump(150)
    }

    /**
     * Status is asked for with the activity's own xrOwnerId, so it reports that activity's
     * session.
     */
    private fun status(a: BuiltInVrPlayerActivity) = JSONObject(OpenXrVideoBridge.statusJson(a.field("xrOwnerId")))

    /** Presses and releases the controller's pointer on the cell [id] of the HUD as drawn, at [fraction] of a slider. */
    private fun tap(a: BuiltInVrPlayerActivity, id: String, fraction: Float? = null) {
        val scene = a.field<OpenXrHudRenderer>("hudRenderer").scene
        // Navigation, content and main cells are all searched, so a tab, a menu entry or a main
        // button can be tapped by id.
        val cell = (scene.navigation + scene.cells + scene.main).firstOrNull { it.entry.id == id }!!
        // If the cell is hidden or cut off by the viewport, the page is scrolled down one step and
        // the tap is tried again, until the cell is fully shown.
        val shown = cell.visibleBounds?.takeIf { it.height() == cell.bounds.height() } ?: return tap(a, "scroll:down").also { tap(a, id, fraction) }
        // On a slider the press lands at fraction of the track width from its left edge, on the
        // track's centre line; otherwise it lands at the visible centre.
        val x = fraction?.let { VrHudLayout.sliderTrackRect(cell).run { left + it * width() } } ?: shown.centerX()
        val y = if (fraction != null) VrHudLayout.sliderTrackRect(cell).centerY() else shown.centerY()
        for (pressed in listOf(true, false)) pointer(x, y, pressed)
    }

    /**
     * Pointer coordinates are sent normalised to a 1600×1280 HUD.
     */
    private fun pointer(x: Float, y: Float, pressed: Boolean) = native("onNativePointer", x / 1600f, y / 1280f, true, pressed, false)

    /**
     * Unlike tap, this returns the full layout bounds and searches only main and content cells.
     */
    private fun cell(a: BuiltInVrPlayerActivity, id: String) = a.field<OpenXrHudRenderer>("hudRenderer").scene.let { it.main + it.cells }.first { it.entry.id == id }.bounds

    @Test
    fun pointerGesturesResolveOnPressDragAndRelease() {
        BuiltInVrPlayerActivity.launch(app, Uri.fromFile(wavFile("concert.wav")).toString(), "Concert", null, null, null, null)
        val a = Robolectric.buildActivity(BuiltInVrPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val exo = a.field<ExoPlayer>("player")
        TestApp.pump(2_000) { exo.isPlaying }
        // Control 1 pauses here, so the position stays still while the seek bar is dragged.
        native("onNativeControl", 1)
        // the seek bar previews while held and seeks on release, where the pointer then is
        val bar = VrHudLayout.progressRect
        val before = exo.currentPosition
        pointer(bar.left + bar.width() / 4, bar.centerY(), true)
        pointer(bar.left + bar.width() / 2, bar.centerY(), true)
        assertEquals(before, exo.currentPosition)
        pointer(bar.left + bar.width() / 2, bar.centerY(), false)
        // The release lands at half of the 60 s bar, so playback seeks to 30,000 ms and not to the
        // quarter where the press began.
        assertEquals(30_000L, exo.currentPosition)
        // a press that moves more than 12 px scrolls the page and clicks nothing on release
        tap(a, "page:PLAYBACK")
        // Dragging 100 px upward scrolls the page by 100, and no loop start is set on release.
        val ab = cell(a, "ab:a")
        pointer(ab.centerX(), ab.centerY(), true)
        pointer(ab.centerX(), ab.centerY() - 100f, true)
        pointer(ab.centerX(), ab.centerY() - 100f, false)
        assertEquals(100f, a.field<Float>("menuScroll"))
        assertNull(a.field<VrAbLoop>("abLoop").loopStart)
        // a press released off the cell it armed clicks nothing either
        val moved = cell(a, "ab:a")
        pointer(moved.centerX(), moved.centerY(), true)
        pointer(moved.right + 200f, moved.centerY(), false)
        assertNull(a.field<VrAbLoop>("abLoop").loopStart)
        // with the controls hidden a press only wakes them, even on the exit button
        tap(a, "nav:main")
        // Control 5 hides the controls.
        native("onNativeControl", 5)
        assertFalse(a.field<Boolean>("controlsVisible"))
        val exit = cell(a, "main:EXIT")
        pointer(exit.centerX(), exit.centerY(), true)
        pointer(exit.centerX(), exit.centerY(), false)
        assertTrue(a.field<Boolean>("controlsVisible"))
        assertFalse(a.isFinishing)
    }

    @Test
    fun builtInPlayerPlaysTakesControlsPersistsAndExits() {
        val main = TestApp.start()
        // The launch carries a source id and no format; the same intent is reused below for the
        // relaunch.
        BuiltInVrPlayerActivity.launch(main, Uri.fromFile(wavFile("concert.wav")).toString(), "Concert", null, null, null, "nas-1")
        val intent = shadowOf(app).nextStartedActivity
        var a = Robolectric.buildActivity(BuiltInVrPlayerActivity::class.java, intent).setup().get()
        var exo = a.field<ExoPlayer>("player")
        // pump returns whether the condition became true within 5,000 ms.
        assertTrue(TestApp.pump(5_000) { exo.isPlaying })
        // The 60 s duration comes from the length of the generated WAV.
        assertEquals(60_000L, exo.duration)
        assertTrue(status(a).getBoolean("playing"))
        assertTrue(status(a).getBoolean("hudVisible"))
        native("onNativeControl", 1)
        assertFalse(exo.playWhenReady)
        // The start is captured after pausing, so control 2 lands exactly 10,000 ms later.
        val start = exo.currentPosition
        native("onNativeControl", 2)
        assertEquals(start + 10_000, status(a).getLong("positionMs"))

        tap(a, "page:PLAYBACK")
        assertEquals(VrMenuPage.PLAYBACK, a.field("menuPage"))
        tap(a, "set:speed", (1.5f - 0.25f) / 1.75f)
        assertEquals(1.5f, exo.playbackParameters.speed)
        // A is set at start + 10 s, then control 2 moves on another 10 s, so B lands at start + 20
        // s.
        tap(a, "ab:a"); native("onNativeControl", 2); tap(a, "ab:b")
        val loop = a.field<VrAbLoop>("abLoop")
        assertEquals(start + 20_000, loop.loopEnd)
        // This seeks past B to start + 30 s and resumes, so playback must loop back into A..B.
        native("onNativeControl", 2); native("onNativeControl", 1)
        assertTrue(TestApp.pump(3_000) { exo.isPlaying && exo.currentPosition < loop.loopEnd!! })
        assertTrue(exo.currentPosition >= loop.loopStart!!)
        native("onNativeControl", 1)
        tap(a, "page:AUDIO"); tap(a, "subtitleSize:LARGE")
        tap(a, "main:VOLUME"); tap(a, "gain:6")
        // LoudnessEnhancer's target gain is in millibels, so +6 dB reads as 600.
        assertEquals(600f, a.field<LoudnessEnhancer>("loudnessEnhancer").targetGain)
        assertEquals("音量增益 +6 dB", a.field("hudMessage"))
        tap(a, "page:FORMAT"); tap(a, "page:SCREEN"); tap(a, "aspect:4:3")
        assertEquals(4f / 3f, status(a).getDouble("aspect").toFloat(), 1e-3f)
        // Mapping 110 assigns control code 110 to recentering, and each 110 event then adds one to
        // the recenter count.
        tap(a, "page:PLAYBACK"); tap(a, "page:CONTROLLERS"); tap(a, "mapping:110")
        val recenters = status(a).getInt("recenters")
        native("onNativeControl", 110)
        assertEquals(recenters + 1, status(a).getInt("recenters"))
        val saved = exo.currentPosition

        tap(a, "nav:main")
        // Back from the main page finishes the activity, returns to MainActivity and marks the
        // session not ready.
        a.onBackPressed()
        assertTrue(a.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertFalse(status(a).getBoolean("ready"))

        // A relaunch with the same intent restores the position (up to 2,000 ms past the saved
        // one), the speed, the subtitle size, the aspect and the control mapping.
        a = Robolectric.buildActivity(BuiltInVrPlayerActivity::class.java, intent).setup().get()
        exo = a.field("player")
        assertTrue(exo.currentPosition in saved..saved + 2_000)
        assertEquals(1.5f, exo.playbackParameters.speed)
        assertEquals(OpenXrSubtitleRenderer.Size.LARGE, a.field("subtitleSize"))
        assertEquals(4f / 3f, status(a).getDouble("aspect").toFloat(), 1e-3f)
        native("onNativeControl", 110)
        assertEquals(recenters + 2, status(a).getInt("recenters"))
    }
}

/** The same screen on a device without the headset runtime: its stand-in refuses to load in this JVM. */
@RunWith(RobolectricTestRunner::class)
class VrFlatPlayerTest {
    @Test
    fun withoutTheRuntimeTheSphericalPreviewPlays() {
        // This property makes the headset runtime absent, so the activity falls back to the flat
        // spherical preview.
        System.setProperty("mechanical-era-openxr.absent", "true")
        val app = RuntimeEnvironment.getApplication()
        // The file name carries vr180_lr, so the guessed format shows up in the status text.
        BuiltInVrPlayerActivity.launch(app, Uri.fromFile(wavFile("concert_vr180_lr.wav")).toString(), "Concert", null, null, null, null)
        val a = Robolectric.buildActivity(BuiltInVrPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(a.findViewById<TextView>(R.id.vr_openxr_status)!!.text.startsWith("球面兼容预览  ·  VR180  ·  LR"))
        val view = a.findViewById<PlayerView>(R.id.vr_openxr_player_view)!!
        assertTrue(view.videoSurfaceView is SphericalGLSurfaceView)
        assertTrue(TestApp.pump(5_000) { view.player?.isPlaying == true })
        // Back finishes the activity and detaches the player from the view.
        a.onBackPressed()
        assertTrue(a.isFinishing)
        assertEquals(null, view.player)
    }
}
