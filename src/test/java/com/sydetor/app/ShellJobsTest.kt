/*
 * Tests run against the started app under Robolectric, each driving it through the same loop:
 * trigger something, pump the main looper with TestApp.pump until a condition holds, then check
 * what the shadows recorded. The shadows record the last JavaScript evaluated on the page, started
 * activities, permission requests, receivers and dialogs. Calls that block until the app answers
 * (pickVideoSync, requestAllSync) run on the worker thread, because their answers arrive through
 * callbacks that only run while the test thread pumps the main looper. The j tests cover the
 * shell's jobs, and the rules tests cover insets padding and background ticks.
 */
package com.sydetor.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import com.sydetor.app.testing.TestApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import java.net.Socket
import java.time.Duration
import java.util.concurrent.Executors
import android.graphics.Insets as PlatformInsets
import androidx.core.graphics.Insets

/** The shell's jobs J1-J6 on the started app, then the insets and background-tick rules. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // j1 first: the gyro starts once per JVM
class ShellJobsTest {
    /**
     * Single thread for the blocking calls. JUnit builds a new test instance per method, so each
     * test gets its own executor.
     */
    private val worker = Executors.newSingleThreadExecutor()

    @Test
    fun j1_startBringsUpPageInterfacesAndDelayedSteps() {
        val app = RuntimeEnvironment.getApplication()
        // The rotation-vector sensor must exist before TestApp.start, so the app can register the
        // listener that the check further down expects.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        val activity = TestApp.start()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        val page = shadowOf(TestApp.page(activity))
        listOf("SydeTorSmb", "SydeTorQuestControl", "ipc").forEach { assertNotNull(it, page.getJavascriptInterface(it)) }
        // The returned port must be the one named in the server's log line. The Socket below then
        // proves something accepts connections there, since a refused connect throws and fails the
        // test.
        val port = VideoHttpServer.ensureStarted(app)
        assertTrue(ShadowLog.getLogsForTag("VideoHttpServer").any { it.msg == "listening on 127.0.0.1:$port" })
        Socket("127.0.0.1", port).close()
        assertTrue(shadowOf(app.getSystemService(SensorManager::class.java)).listeners.isNotEmpty())
        // A lambda so the count is taken afresh on each call, letting the before and after values
        // be compared.
        val usbReceivers = { shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction("com.sydetor.app.USB_PERMISSION") } }
        assertEquals(1, usbReceivers())
        // Closed before its delayed steps are due, an activity runs none of them.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, usbReceivers())
    }

    @Test
    fun j2_pageMessagesReachPageAndCore() {
        val page = TestApp.page(TestApp.start())
        val smb = shadowOf(page).getJavascriptInterface("SydeTorSmb") as MainActivity.SmbJsBridge
        // requestJson answers asynchronously, by evaluating a completion call on the page, so the
        // test pumps until that script appears.
        smb.requestJson("r1", "deleteProfile", "{\"profileId\":\"p1\"}")
        assertTrue(TestApp.pump { shadowOf(page).lastEvaluatedJavascript?.contains("__sydeTorSmbComplete") == true })
        // Both arguments are JSON-quoted, so the payload {"ok":true} reaches the page as an
        // escaped string.
        assertEquals("window.__sydeTorSmbComplete?.(\"r1\",\"{\\\"ok\\\":true}\");", shadowOf(page).lastEvaluatedJavascript)
        // Unlike the SMB answer, the quest-control JSON is inserted unquoted as the event's detail
        // object, as the expected script shows after a 200 ms pump.
        assertTrue(MainActivity.dispatchQuestControl("{\"action\":\"play\"}"))
        TestApp.pump(200)
        assertEquals("window.dispatchEvent(new CustomEvent('mechanical-era-quest-control',{detail:{\"action\":\"play\"}}));",
            shadowOf(page).lastEvaluatedJavascript)
        (shadowOf(page).getJavascriptInterface("ipc") as Ipc).postMessage("{\"cmd\":\"ping\"}")
    }

    @Test
    fun j3_fullscreenVideoAndJsDialogs() {
        val activity = TestApp.start()
        val page = TestApp.page(activity)
        val client = shadowOf(page).webChromeClient as VideoFullscreenChromeClient
        val decor = activity.window.decorView
        // Saved so the test can check that hiding the video restores exactly the flags from
        // before.
        val flags = decor.systemUiVisibility
        val video = View(activity)
        var hidden = 0
        // The callback counts how often the client reports the custom view as hidden.
        client.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        // The video view is attached straight to the window's decor view.
        assertSame(decor, video.parent)
        // Only the fullscreen bit is checked; other flags may change too.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        // Hiding detaches the video, fires the callback exactly once and puts the saved flags
        // back.
        client.onHideCustomView()
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(flags, decor.systemUiVisibility)

        val confirm = JsResult {}
        assertTrue(client.onJsConfirm(page, "about:blank", "Delete?", confirm))
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The click's effect on the JsResult is checked only after a 100 ms pump.
        TestApp.pump(100)
        assertTrue(confirm.result)
        val prompt = JsPromptResult {}
        // The default value carries surrounding spaces, which the prompt trims when it is accepted
        // unchanged.
        assertTrue(client.onJsPrompt(page, "about:blank", "Name?", "  Bob ", prompt))
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() // untouched: the default, trimmed
        TestApp.pump(100)
        assertEquals("Bob", prompt.stringResult)
        // Accepting also dismisses the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun j4_contentPaddingFollowsInsets() {
        val activity = TestApp.start()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Status-bar inset 40 at the top and navigation-bar inset 60 at the bottom become padding
        // (0, 40, 0, 60), each edge taking the bar on that side.
        content.dispatchApplyWindowInsets(WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), PlatformInsets.of(0, 40, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), PlatformInsets.of(0, 0, 0, 60)).build())
        assertEquals(listOf(0, 40, 0, 60), content.padding())
        // Empty insets reset the padding to zero rather than leaving the previous values.
        content.dispatchApplyWindowInsets(WindowInsets.Builder().build())
        assertEquals(listOf(0, 0, 0, 0), content.padding())
    }

    @Test
    fun j5_pickedVideoReachesCoreAndPageFileInput() {
        val activity = TestApp.start()
        val picked = Uri.parse("content://media/external/video/media/7")
        // Blocks the worker until the picker result comes back, and returns the picked URI as a
        // string.
        val core = worker.submit<String?> { MediaPickerBridge.pickVideoSync(20) }
        // Pumps until the picker's open-document request shows up among the started activities.
        assertTrue(TestApp.pump { shadowOf(activity).peekNextStartedActivityForResult() != null })
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("video/*", request.intent.type)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The result delivered above has to pass through the main looper before the blocked call
        // can return.
        assertTrue(TestApp.pump { core.isDone })
        assertEquals(picked.toString(), core.get())

        val page = TestApp.page(activity)
        var files: Array<Uri>? = null
        // Minimal file-input parameters from the page. Its createIntent gives GET_CONTENT, and the
        // test expects exactly that action to be started.
        val input = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("video/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("video/*")
        }
        // A true return means the client took the callback and will answer it later.
        assertTrue(shadowOf(page).webChromeClient!!.onShowFileChooser(page, { files = it }, input))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The single picked URI reaches the page callback as a one-element array.
        assertEquals(listOf(picked), files?.toList())
    }

    @Test
    fun j6_permissionStatusAndBlockingRequest() {
        val activity = TestApp.start()
        ShadowEnvironment.addExternalDir("sdcard") // the device's primary storage, read for manageAllFiles
        // Nothing is granted yet, so allGranted is false. Items come back in a fixed order by id.
        val status = JSONObject(PlatformPermissions.statusJson(activity))
        assertFalse(status.getBoolean("allGranted"))
        val items = status.getJSONArray("items")
        assertEquals(listOf("read_media_video", "read_media_images", "post_notifications", "bt_connect", "bt_scan"),
            (0 until items.length()).map { items.getJSONObject(it).getString("id") })
        val result = worker.submit<Boolean> { PlatformPermissions.requestAllSync(activity, 20) }
        // requestAllSync is blocked on the worker until its permission request appears and is
        // answered.
        assertTrue(TestApp.pump { shadowOf(activity).lastRequestedPermission != null })
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in request.requestedPermissions)
        // A 300 ms pump with no answer leaves the call still blocked: it waits for the result, not
        // for a short fixed time.
        TestApp.pump(300)
        assertFalse(result.isDone)
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // An IntArray of zeros reports every permission as PERMISSION_GRANTED (0).
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size))
        assertTrue(TestApp.pump { result.isDone })
        assertTrue(result.get())

        // the page's camera request asks for the camera permission and grants the page what it asked
        var granted: Array<String>? = null
        val capture = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://page.local")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() = Unit
        }
        shadowOf(TestApp.page(activity)).webChromeClient!!.onPermissionRequest(capture)
        val camera = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), camera.requestedPermissions.toList())
        activity.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The page is granted exactly the resources it asked for, once the camera permission
        // result arrives.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted?.toList())

        // On the main thread, where the answer arrives, the request asks and answers at once, not
        // after the dialog's timeout.
        shadowOf(activity.application).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // The test thread is the main-looper thread here, so the call must answer without waiting
        // out its timeout; the 10 s bound checks that.
        val asked = System.currentTimeMillis()
        assertFalse(PlatformPermissions.requestAllSync(activity, 30))
        assertTrue(System.currentTimeMillis() - asked < 10_000)
        // The others were granted earlier in this test, so only the denied BLUETOOTH_SCAN is asked
        // for again.
        assertTrue(TestApp.pump { shadowOf(activity).lastRequestedPermission.requestedPermissions.toList() == listOf(Manifest.permission.BLUETOOTH_SCAN) })
    }

    @Test
    fun rules_insetsPaddingIsOverlapClampedOnBase() {
        // A plain Activity, so only applyInsets sets the view's padding.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bounds = activity.windowManager.currentWindowMetrics.bounds
        val insets = { l: Int, t: Int, r: Int, b: Int ->
            WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(l, t, r, b)).build()
        }
        // Base padding (1, 2, 3, 4) is added to each edge's clamped overlap.
        val base = MobileContentPadding(1, 2, 3, 4)
        val view = View(activity)
        // A view with no layout has zero size, so applyInsets leaves its padding alone.
        applyInsets(view, IntArray(2), activity.window, base, insets(10, 10, 10, 10))
        assertEquals(listOf(0, 0, 0, 0), view.padding()) // not laid out: untouched
        view.layout(0, 0, 100, 100) // at the window's top-left corner
        // View spans 0..100 on both axes. Left: 1+30=31. Top: 500 clamps to the view's height 100,
        // giving 2+100=102. Right: the bar starts at width-70, reaching 30 into the view, giving
        // 3+30=33. Bottom: 60 from the window's bottom misses the view, leaving 4.
        applyInsets(view, IntArray(2), activity.window, base, insets(30, 500, bounds.width() - 70, 60))
        // left overlaps 30, top clamps to the height, right reaches 30 into the view, bottom misses it
        assertEquals(listOf(31, 102, 33, 4), view.padding())
        view.layout(0, 0, bounds.width(), bounds.height())
        // On a full-window view each inset overlaps completely: 1+0, 2+24, 3+0, 4+48.
        applyInsets(view, IntArray(2), activity.window, base, insets(0, 24, 0, 48))
        assertEquals(listOf(1, 26, 3, 52), view.padding())
    }

    @Test
    fun rules_pausedBackgroundTicksAreDropped() {
        val activity = TestApp.start()
        val page = shadowOf(TestApp.page(activity))
        // Window focus marks the activity as in front; losing it further down marks it as in the
        // background.
        activity.onWindowFocusChanged(true)
        // Each tick is posted, then 100 ms of main looper is pumped so its script can reach the
        // page.
        val tick = { ms: Long, playing: Boolean -> MainActivity.postBackgroundPlaybackTick(ms, playing); TestApp.pump(100) }
        tick(1_000, false) // in front: a paused tick is not sent
        assertFalse(page.lastEvaluatedJavascript.orEmpty().contains("(1000,"))
        // A playing tick is sent with its position and flag even in front.
        tick(2_000, true)
        assertTrue(page.lastEvaluatedJavascript.contains("__sydeTorBackgroundPlayback(2000, true)"))
        activity.onWindowFocusChanged(false)
        // Posted without a pump, so this paused tick is still queued when the 4000 ms one arrives.
        MainActivity.postBackgroundPlaybackTick(3_000, false)
        tick(4_000, false) // dropped: a paused tick is still queued
        // The queued 3000 ms tick reached the page; the later paused one did not replace it.
        assertTrue(page.lastEvaluatedJavascript.contains("__sydeTorBackgroundPlayback(3000, false)"))
        // Once the queue has drained, a paused background tick is sent again.
        tick(5_000, false)
        assertTrue(page.lastEvaluatedJavascript.contains("__sydeTorBackgroundPlayback(5000, false)"))
    }

    /**
     * Padding in left, top, right, bottom order, matching the expected lists.
     */
    private fun View.padding() = listOf(paddingLeft, paddingTop, paddingRight, paddingBottom)
}
