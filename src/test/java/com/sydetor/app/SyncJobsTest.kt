/*
 * The sync jobs through their entry points on a started app: script sync against the built-in
 * clock writing to a USB serial device, SKYBOX episodes, the Quest control menu and the keep-alive
 * service. Page scripts and the bytes the USB device receives are kept by the two shadows below.
 */
package com.sydetor.app

import android.app.Activity
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.sydetor.app.testing.PageScripts
import com.sydetor.app.testing.TestApp
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.time.Duration
import java.util.concurrent.Executors

/**
 * State shared between tests lives in static objects: the page script list, the USB buffer, and
 * the clocks and bridges. clear() empties the two buffers before each test, and tests put clock
 * and motion state back at their end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class, SyncJobsTest.UsbLine::class])
class SyncJobsTest {

    /** The device end of a USB serial line: what the app sends by bulk transfer. */
    @Implements(UsbDeviceConnection::class)
    class UsbLine : ShadowUsbDeviceConnection() {
        /**
         * Appends the bytes sent as text and reports them all written. The sync thread writes
         * while the test reads lines, hence the lock.
         */
        @Implementation
        public override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
            synchronized(received) { received.append(String(buffer, 0, length)) }
            return length
        }
    }

    companion object {
        /**
         * The list PageScripts fills with each script the page is asked to run.
         */
        val scripts = PageScripts.scripts
        val received = StringBuilder()
        /**
         * One daemon thread acts as the core's thread, and blocking calls run on it.
         */
        private val core = Executors.newSingleThreadExecutor { Thread(it, "core").apply { isDaemon = true } }
    }

    @Before
    fun clear() {
        synchronized(scripts) { scripts.clear() }
        synchronized(received) { received.setLength(0) }
    }

    /** Calls as the core's thread does, while the main looper runs. */
    private fun <T> onCore(block: () -> T): T {
        // Runs the block on the core thread and pumps the main looper for up to 30 s until it is
        // done, so posted main-thread work still runs. get rethrows any failure wrapped.
        val result = core.submit<T>(block)
        TestApp.pump(30_000) { result.isDone }
        return result.get()
    }

    private fun pageScripts(marker: String) = synchronized(scripts) { scripts.filter { marker in it } }
    /**
     * Parses the JSON between detail: and the trailing })); of the newest script that contains the
     * marker.
     */
    private fun detail(marker: String) = JSONObject(pageScripts(marker).last().substringAfter("detail:").removeSuffix("}));"))
    /**
     * Each newline-ended write becomes one line, and empty pieces are dropped.
     */
    private fun lines() = synchronized(received) { received.toString() }.lines().filter { it.isNotEmpty() }

    /**
     * Sets the built-in clock as if the player owned by ownerId were playing at positionMs, with
     * all four fields written under a lock on the clock object.
     */
    private fun publishBuiltinClock(ownerId: Long, positionMs: Long) = synchronized(BuiltInVrPlaybackClock) {
        BuiltInVrPlaybackClock.sessionId = ownerId
        BuiltInVrPlaybackClock.playing = true
        BuiltInVrPlaybackClock.position = positionMs
        BuiltInVrPlaybackClock.ready = true
    }

    /**
     * An axis moving linearly from from at 0 ms to to at 10 000 ms. At 2 500 ms, L0 going 0 to 100
     * is at 25 and R0 going 100 to 0 is at 75.
     */
    private fun axis(name: String, from: Int, to: Int) = JSONObject().put("axis", name).put(
        "actions",
        JSONArray().put(JSONObject().put("at", 0).put("pos", from)).put(JSONObject().put("at", 10_000).put("pos", to)),
    )

    /** A CDC serial device with one bulk IN/OUT data interface, attached with permission. */
    private fun attachUsbDevice(app: Activity): String {
        // A CDC data interface with bulk endpoints 0x81 (IN, direction bit set) and 0x01 (OUT),
        // each with 64-byte packets.
        val data = UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val config = UsbConfiguration(1, "serial", 0, 50).apply { setInterfaces(arrayOf(data)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, 2, 0, 0, "SR", "SR6", "1.0",
            arrayOf(config), "1", false, false, false, false, false).build(IUsbSerialReader.Default())
        // The true flag registers the device with permission already granted.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        // Returns the port name of the first listed port, which is this device.
        return JSONArray(UsbBridge.listPortsJson()).getJSONObject(0).getString("port_name")
    }

    @Test
    fun scriptSyncDrivesUsbDeviceFromBuiltinClockUntilEstopAndStop() {
        val app = TestApp.start()
        // The page's SydeTorQuestControl interface, called as the page would call it.
        val quest = shadowOf(TestApp.page(app)).getJavascriptInterface("SydeTorQuestControl") as QuestControlBridge.Js
        val port = attachUsbDevice(app)
        // Opening the serial port runs on the core thread and returns a positive handle.
        val handle = onCore { UsbBridge.openPort(port, 115_200) }
        assertTrue(handle > 0)
        // Routes the SR6 output to the first live device session the Quest bridge reports.
        quest.setSr6Routes(JSONArray(quest.liveDeviceSessions()).let { JSONArray().put(it.getJSONObject(0).getString("id")) }.toString())

        // Creates a built-in session for Video-A bound to player owner 41; that owner's clock then
        // reads 2 500 ms.
        val session = VrScriptSyncBridge.beginBuiltinSession("Video-A")
        VrScriptSyncBridge.bindBuiltinOwner(session, 41L)
        publishBuiltinClock(41L, 2_500L)
        val config = JSONObject().put("playerId", "builtin").put("builtinSessionId", session).put("sourceId", "video-a")
            .put("axes", JSONArray().put(axis("L0", 0, 100)).put(axis("R0", 100, 0)))
        // The config names the built-in player and session, the source id, and two axes moving in
        // opposite directions.
        val started = JSONObject(onCore { VrScriptSyncBridge.startSyncJson(config.toString()) })
        assertTrue(started.toString(), started.getBoolean("ok"))
        // Waits up to 3 s for the first write to the device.
        assertTrue(TestApp.pump(3_000) { lines().isNotEmpty() })
        // At 2 500 ms the interpolated positions are 25 and 75, as the first line sent shows.
        assertEquals("L0:25.0:12 R0:75.0:12", lines().first())

        publishBuiltinClock(41L, 7_500L)
        // Moving the clock to 7 500 ms gives 75 and 25 in a later line.
        assertTrue(TestApp.pump(3_000) { lines().any { it.startsWith("L0:75.0:") && " R0:25.0:" in it } })
        val sent = lines().size
        val status = JSONObject(onCore { VrScriptSyncBridge.statusJson() })
        assertTrue(status.getBoolean("running") && status.getBoolean("builtInPlaying"))
        assertEquals(7_500L, status.getLong("builtInPlaybackTimeMs"))
        assertEquals(1, status.getInt("connectedDeviceCount"))
        // The writes counted by the USB output are at least the lines seen so far.
        assertTrue(status.getJSONObject("usbOutput").getLong("writes") >= sent)
        val state = JSONObject(quest.playbackState())
        assertEquals("builtin", state.getString("playerKind"))
        assertEquals(session, state.getLong("sessionId"))
        assertTrue(state.getBoolean("playing"))
        // axisOutput reports the last L0 position sent, which is 75.
        assertEquals(75.0, state.getJSONObject("axisOutput").getDouble("L0"), 1e-9)

        // The HUD's emergency stop goes through the Quest control request: output halts at once.
        QuestControlBridge.request("motion", "estop")
        TestApp.pump(100)
        // After the stop, even a new clock position adds no further lines.
        val halted = lines().size
        publishBuiltinClock(41L, 5_000L)
        TestApp.pump(500)
        assertEquals(halted, lines().size)
        val stopped = JSONObject(quest.playbackState())
        // The playback state then shows an emergency stop and no playing.
        assertTrue(stopped.getBoolean("emergencyStopped"))
        assertFalse(stopped.getBoolean("playing"))
        // Answers the estop request the bridge posted to the page, found by its action in the
        // detail.
        quest.complete(detail("\"action\":\"estop\"").getString("requestId"), "ok")

        assertTrue(JSONObject(onCore { VrScriptSyncBridge.stopSyncJson() }).getBoolean("ok"))
        assertFalse(JSONObject(VrScriptSyncBridge.statusJson()).getBoolean("running"))
        // The VrScriptSync thread must end within 1 s of stopping.
        assertTrue(TestApp.pump(1_000) { Thread.getAllStackTraces().keys.none { it.name == "VrScriptSync" && it.isAlive } })

        // Undoes the global state this test changed: unlocks the motion, marks it running, closes
        // the port and clears the clock's session.
        VrScriptSyncBridge.controlAction("osr:unlock")
        VrScriptSyncBridge.setMotionState("running")
        UsbBridge.closePort(handle)
        BuiltInVrPlaybackClock.sessionId = 0L
    }

    @Test
    fun syncRefusesStaleBuiltinLeaseAndSkyboxSource() {
        val app = TestApp.start()
        fun start(config: JSONObject) = JSONObject(onCore { VrScriptSyncBridge.startSyncJson(config.put("axes", JSONArray().put(axis("L0", 0, 100))).toString()) })
        // Beginning session b makes a stale, so only the newer id is accepted.
        val old = VrScriptSyncBridge.beginBuiltinSession("a")
        val current = VrScriptSyncBridge.beginBuiltinSession("b")
        val builtin = { id: Long, source: String -> JSONObject().put("playerId", "builtin").put("builtinSessionId", id).put("sourceId", source) }
        // Starting with the stale session is refused with a message.
        assertEquals("视频已切换或退出，旧脚本已丢弃", start(builtin(old, "a")).getString("message"))
        // The current session still refuses a source other than its own key.
        assertFalse(start(builtin(current, "a")).getBoolean("ok"))
        assertTrue(start(builtin(current, "b")).getBoolean("ok"))
        // Only the current session may bind the player's owner; the clock counts for it alone.
        VrScriptSyncBridge.bindBuiltinOwner(old, 9L)
        publishBuiltinClock(9L, 1_000L)
        assertFalse(JSONObject(VrScriptSyncBridge.playbackStateJson()).getBoolean("playing"))
        VrScriptSyncBridge.bindBuiltinOwner(current, 9L)
        assertTrue(JSONObject(VrScriptSyncBridge.playbackStateJson()).getBoolean("playing"))
        // Once closed, even the current session is refused.
        VrScriptSyncBridge.closeBuiltinSession(current)
        assertFalse(start(builtin(current, "b")).getBoolean("ok"))
        // The player's end of a video (its key lowercased) stops the sync the page started for it.
        assertTrue(start(builtin(VrScriptSyncBridge.beginBuiltinSession("Clip-C"), "Clip-C")).getBoolean("ok"))
        assertTrue(JSONObject(VrScriptSyncBridge.statusJson()).getBoolean("running"))
        VrScriptSyncBridge.stopSyncForSource("clip-c")
        assertFalse(JSONObject(VrScriptSyncBridge.statusJson()).getBoolean("running"))
        BuiltInVrPlaybackClock.sessionId = 0L

        SkyboxSourceBridge.initialize(app)
        // beginPlayback returns the generation that a SKYBOX sync must quote.
        val generation = onCore { SkyboxSourceBridge.beginPlayback("/v/a.mp4", "", "clip-a") }
        val skybox = { gen: Long, source: String -> JSONObject().put("playerId", "skybox").put("skyboxGeneration", gen).put("sourceId", source) }
        // A generation ahead of the current one, a different source and a missing source are each
        // refused with their own message. Only the matching pair starts.
        assertEquals("SKYBOX视频已切换，旧脚本任务已丢弃", start(skybox(generation + 1, "clip-a")).getString("message"))
        assertEquals("视频已切换，旧脚本已丢弃", start(skybox(generation, "clip-b")).getString("message"))
        assertEquals("SKYBOX脚本缺少视频来源标识", start(skybox(generation, "")).getString("message"))
        assertTrue(start(skybox(generation, "clip-a")).getBoolean("ok"))
        // beginSkyboxPlayback answers false for the generation and source already begun above.
        assertFalse(VrScriptSyncBridge.beginSkyboxPlayback(generation, "/v/a.mp4", "clip-a"))
        // Closing the generation succeeds, and the sync is then stopped.
        assertTrue(SkyboxSourceBridge.closePlayback(generation))
        onCore { VrScriptSyncBridge.stopSyncJson() }
    }

    @Test
    fun skyboxEpisodeFeedsTheClockAndOpensThePlayer() {
        val app = TestApp.start()
        SkyboxSourceBridge.initialize(app)
        // Cleared so that the next started service is the one this playback starts.
        shadowOf(app.application).clearStartedServices()
        // The path has spaces around it; the begin event shows it trimmed.
        val generation = onCore { SkyboxSourceBridge.beginPlayback(" /sdcard/v/a.mp4 ", "", "Clip-A") }
        assertTrue(generation > 0)
        // The begin event reaches the page as a script carrying the generation, script source and
        // source id.
        assertTrue(TestApp.pump(2_000) { pageScripts("mechanical-era-skybox-media-begin").isNotEmpty() })
        val begin = detail("mechanical-era-skybox-media-begin")
        assertEquals(generation, begin.getLong("generation"))
        assertEquals("/sdcard/v/a.mp4", begin.getString("scriptSource"))
        assertEquals("Clip-A", begin.getString("sourceId"))
        // Beginning playback starts the keep-alive service.
        assertEquals(PlaybackKeepAliveService::class.java.name, shadowOf(app.application).nextStartedService.component!!.className)

        // FILE_LOADED and PLAY both answer 0. publishPlayback then reports playing at 1 500 of 60
        // 000 ms through the native pipeline.
        assertEquals(0L, SkyboxSourceBridge.publishPlaybackEvent(generation, SkyboxClockFeed.Event.FILE_LOADED.code, 2, 0, 60_000, 1.0))
        assertEquals(0L, SkyboxSourceBridge.publishPlaybackEvent(generation, SkyboxClockFeed.Event.PLAY.code, 0, 1_000, -1, 1.0))
        assertTrue(SkyboxSourceBridge.publishPlayback(generation, 1_500, 60_000, true))
        val playing = JSONObject(SkyboxSourceBridge.statusJson()).getJSONObject("playback")
        assertEquals("playing native 1500 60000 /sdcard/v/a.mp4",
            listOf("state", "pipeline", "positionMs", "durationMs", "source").joinToString(" ") { playing.get(it).toString() })
        // SEEK answers 1, which matches the discontinuity count in the snapshot below.
        assertEquals(1L, SkyboxSourceBridge.publishPlaybackEvent(generation, SkyboxClockFeed.Event.SEEK.code, 0, 30_000, -1, 1.0))
        assertTrue(SkyboxSourceBridge.publishPlaybackState(generation, 0, SkyboxClockFeed.State.PAUSED.ordinal, 30_000, 60_000, 1.0, -1))
        // Any other generation is refused.
        assertFalse(SkyboxSourceBridge.publishPlayback(generation + 1, 0, 0, true))
        val paused = SkyboxPlaybackClock.snapshot()
        // The snapshot shows the paused state at the seek target, with one discontinuity.
        assertTrue(paused.active && !paused.playing && paused.discontinuity == 1L && paused.positionMs == 30_000L)

        // The player intent carries the request; the Unity activity, brought up, asks Unity to play it, and the
        // direct open accepts the source once the source bridge reports that file loaded.
        SkyboxEmbeddedPlayer.open(app, "http://127.0.0.1/v.mp4", "V", null, "sbs", "id-1")
        // The next started activity is the Unity player, with the VR category.
        val intent = shadowOf(app.application).nextStartedActivity
        assertEquals("${app.packageName}/com.unity3d.player.UnityPlayerActivity", intent.component!!.flattenToString())
        assertTrue(intent.hasCategory("com.oculus.intent.category.VR"))
        // A null projection becomes auto, and the other extras carry the arguments unchanged.
        assertEquals("http://127.0.0.1/v.mp4 V auto sbs id-1", listOf(SkyboxEmbeddedPlayer.EXTRA_SOURCE, SkyboxEmbeddedPlayer.EXTRA_DISPLAY_NAME,
            SkyboxEmbeddedPlayer.EXTRA_PROJECTION, SkyboxEmbeddedPlayer.EXTRA_STEREO, SkyboxEmbeddedPlayer.EXTRA_SOURCE_ID).joinToString(" ") { intent.getStringExtra(it)!! })
        Robolectric.buildActivity(UnityPlayerActivity::class.java, intent).setup()
        // Setting up the activity makes it send Unity a PlayVideo message for the source.
        assertTrue(TestApp.pump(10_000) { "UIAutomationManager.PlayVideo(http://127.0.0.1/v.mp4)" in UnityPlayer.messages })
        val loaded = onCore { SkyboxSourceBridge.beginPlayback("http://127.0.0.1/v.mp4", "", "id-1") }
        // Loading the same source id under a new generation lets the direct open accept it on the
        // first attempt, as the log shows.
        assertEquals(0L, SkyboxSourceBridge.publishPlaybackEvent(loaded, SkyboxClockFeed.Event.FILE_LOADED.code, 2, 0, 60_000, 1.0))
        assertTrue(TestApp.pump(2_000) { ShadowLog.getLogsForTag("MechanicalSkyboxOpen").any { it.msg == "Unity playback accepted source on attempt=1" } })

        // Drains stopped services so that the next one seen comes from the close below.
        while (shadowOf(app.application).nextStoppedService != null) Unit
        assertTrue(SkyboxSourceBridge.closePlayback(loaded))
        // Closing a second time still answers true.
        assertTrue(SkyboxSourceBridge.closePlayback(loaded))
        assertEquals("closed", JSONObject(SkyboxSourceBridge.statusJson()).getJSONObject("playback").getString("state"))
        // After close, events for that generation answer -1.
        assertEquals(-1L, SkyboxSourceBridge.publishPlaybackEvent(loaded, SkyboxClockFeed.Event.PLAY.code, 0, 0, 0, 1.0))
        // Closing the playback stops the keep-alive service.
        assertEquals(PlaybackKeepAliveService::class.java.name, shadowOf(app.application).nextStoppedService.component!!.className)
    }

    @Test
    fun questControlMenuFollowsPublishedStateAndRequests() {
        val app = TestApp.start()
        val quest = shadowOf(TestApp.page(app)).getJavascriptInterface("SydeTorQuestControl") as QuestControlBridge.Js
        val entries = { items: String -> JSONObject().put("entries", JSONArray(items)).toString() }
        // Published entries become remote menu items prefixed with their page. An entry assigned
        // to another tab is kept out of main.
        quest.publish("devices", entries("""[{"id":"connect","label":"连接"},{"id":"estop","label":"急停"},{"id":"scan","label":"扫描","tab":"other"}]"""))
        quest.publish("motion", entries("""[{"id":"range/L0","label":"L0","range":true,"value":0.2,"upper":0.8}]"""))
        quest.publish("enhancer", """{"telemetry":{"state":"running","fresh":true,"connected":true}}""")
        fun menu(tab: String = "") = QuestControlBridge.entries("devices", tab).associateBy { it.id }
        // The main tab puts a refresh item first and leaves out scan, whose tab is other.
        assertEquals(listOf("remote:devices:refresh", "remote:devices:connect", "remote:devices:estop"), menu("main").keys.toList())
        // In the default menu every item is enabled while nothing is pending.
        assertTrue(menu().values.all { it.enabled })
        val range = QuestControlBridge.entries("motion")
        assertEquals(VrMenuKind.RANGE, range.first().kind)
        // A range entry keeps its kind and its upper bound.
        assertEquals(0.8f, range.first().upper)
        assertEquals("running", QuestControlBridge.enhancerState())

        // A request reaches the page as a script carrying the page, action and request id.
        QuestControlBridge.request("devices", "connect")
        TestApp.pump(200)
        val sent = detail("mechanical-era-quest-control")
        assertEquals("devices connect", "${sent.getString("page")} ${sent.getString("action")}")
        val pending = menu()
        // While the request is pending, connect and refresh are disabled and estop stays enabled.
        assertFalse(pending.getValue("remote:devices:connect").enabled || pending.getValue("remote:devices:refresh").enabled)
        assertTrue(pending.getValue("remote:devices:estop").enabled)
        // Completing the request re-enables the items and shows the result text as the remote
        // notice.
        quest.complete(sent.getString("requestId"), "已连接")
        assertTrue(menu().getValue("remote:devices:connect").enabled)
        assertEquals("已连接", menu().getValue("notice:remote").label)

        // A range request for L0 at 0.4 goes out with handle max and a sequence number.
        QuestControlBridge.requestRange("remote:motion:range/L0", 0.4f, true, false)
        TestApp.pump(200)
        val ranged = detail("range-")
        assertEquals("range/L0 max 0.4", ranged.getString("action") + " " + ranged.getJSONObject("range").let { "${it.getString("handle")} ${it.getDouble("value").toFloat()}" })
        val sequence = ranged.getJSONObject("range").getLong("sequence")
        assertFalse(QuestControlBridge.rangeReady())
        // Only the acknowledgement of the sequence just sent makes the range ready; an older
        // acknowledgement is ignored.
        quest.acknowledgeRange(sequence - 1, true)
        assertFalse(QuestControlBridge.rangeReady())
        quest.acknowledgeRange(sequence, true)
        assertTrue(QuestControlBridge.rangeReady())

        // A snapshot older than 5 s disables ordinary actions; an unanswered request expires at 20 s.
        QuestControlBridge.request("devices", "connect")
        // After 6 s without a new snapshot, connect is disabled, estop stays enabled, and a stale
        // notice appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val stale = menu()
        assertFalse(stale.getValue("remote:devices:connect").enabled)
        assertTrue(stale.getValue("remote:devices:estop").enabled && "notice:stale" in stale)
        // At 6 + 14 = 20 s unanswered, the request expires with a timeout notice and refresh is
        // enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertEquals("操作超时，结果尚未确认；请刷新设备状态", menu().getValue("notice:remote").label)
        assertTrue(menu().getValue("remote:devices:refresh").enabled)
        // Leaves the enhancer telemetry disconnected.
        quest.publish("enhancer", """{"telemetry":{"connected":false}}""")
    }

    @Test
    fun keepAliveServiceRunsForItsOwnersAndTicksThePageInTheBackground() {
        val app = TestApp.start()
        val android = shadowOf(app.application)
        android.clearStartedServices()
        // The app starts focused, so no background ticks are expected yet.
        app.onWindowFocusChanged(true)
        fun ticks() = pageScripts("__sydeTorBackgroundPlayback").size
        // Two owners are registered, and each registration returns true.
        assertTrue(PlaybackKeepAliveService.registerOwner(app, "owner-a"))
        assertTrue(PlaybackKeepAliveService.registerOwner(app, "owner-b"))
        // Builds the service from the start intent sent by registration, then runs create and
        // startCommand.
        val controller = Robolectric.buildService(PlaybackKeepAliveService::class.java, android.nextStartedService).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        // The service runs in the foreground as notification 9205 on the sydetor_background
        // channel and holds both a wake lock and a Wi-Fi lock.
        assertEquals(9205, shadowOf(service).lastForegroundNotificationId)
        assertEquals("动作播放中，设备连接保持运行", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("sydetor_background", app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId).id)
        assertTrue(service.wakeLock!!.isHeld && service.wifiLock!!.isHeld)

        // While the app has focus no tick reaches the page; after focus is lost, at least two
        // ticks arrive within 200 ms.
        TestApp.pump(200)
        assertEquals(0, ticks())
        app.onWindowFocusChanged(false)
        TestApp.pump(200)
        assertTrue(ticks() >= 2)
        // Stops the service's own periodic tick so that only the posts below are counted.
        service.handler.removeCallbacks(service.playbackTick)
        val before = ticks()
        MainActivity.postBackgroundPlaybackTick(1L, false)
        MainActivity.postBackgroundPlaybackTick(2L, false)
        MainActivity.postBackgroundPlaybackTick(3L, true)
        TestApp.pump(100)
        // Three quick posts reach the page as two calls, (1, false) and (3, true); the (2, false)
        // post is not delivered.
        assertEquals(listOf("(1, false)", "(3, true)"), pageScripts("__sydeTorBackgroundPlayback").drop(before).map { it.substringAfterLast("Playback") .removeSuffix(";") })

        while (android.nextStoppedService != null) Unit
        PlaybackKeepAliveService.releaseOwner(app, "owner-a")
        // The service keeps running while owner-b remains, and releasing that last owner stops it.
        assertNull(android.nextStoppedService)
        PlaybackKeepAliveService.releaseOwner(app, "owner-b")
        assertEquals(PlaybackKeepAliveService::class.java.name, android.nextStoppedService.component!!.className)
        controller.destroy()
        // Destroying the service releases both locks.
        assertFalse(service.wakeLock?.isHeld == true || service.wifiLock?.isHeld == true)
    }
}
