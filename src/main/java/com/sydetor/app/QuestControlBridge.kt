/*
 * Caches the JSON state that the WebView publishes for the devices, motion and enhancer pages, and
 * turns it into VrMenuEntry lists. Ordinary actions are enabled only when the snapshot is under 5s
 * old and no request is in flight. Menu actions go out as JSON through
 * MainActivity.postQuestControl, either from request() or, for slider drags, from requestRange().
 * The page answers ordinary requests through Js.complete and range drags through
 * Js.acknowledgeRange. A shared sequence counter ensures that only the newest range request can
 * become ready.
 */
package com.sydetor.app

import android.content.Context
import android.os.SystemClock
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Turns the page state published by the device WebView into VR menu entries and relays menu actions back to it. */
object QuestControlBridge {
  /**
   * at is the SystemClock.elapsedRealtime value at publish time, and every freshness check
   * subtracts it from the current value.
   */
  private data class Snapshot(val json: JSONObject, val at: Long)

  /**
   * Each publish replaces the page's previous snapshot, and only the three accepted page names
   * ever get an entry.
   */
  private val pages = ConcurrentHashMap<String, Snapshot>()
  /**
   * elapsedRealtime is monotonic, so wall-clock changes do not shorten or extend the 20s request
   * timeout.
   */
  private val requests = QuestControlRequests { SystemClock.elapsedRealtime() }
  // Edge-triggered: set when returning from the player, consumed once by consumePlayerReturn().
  private val returnedFromPlayer = AtomicBoolean(false)
  @Volatile private var deviceNotice = ""
  @Volatile private var deviceNoticeAt = 0L
  /**
   * Holds the sequence of the last accepted range request, -1 after a rejection, or 0 before any
   * acknowledgement.
   */
  @Volatile private var rangeAcknowledged = 0L
  /**
   * Bumped for every range request sent, so the first one carries sequence 1.
   */
  private val rangeSequence = AtomicLong(0)
  /**
   * These three fields are throttle state for held drags in requestRange.
   */
  private var lastRangeSentAt = 0L
  private var lastRangeHeld = false
  private var lastRangeAction = ""

  class Js {
    /** Acknowledges the latest range request; a rejected one marks the range as not ready. */
    @JavascriptInterface
    fun acknowledgeRange(sequence: Long, accepted: Boolean) {
      // An acknowledgement for an older sequence is dropped, so a late reply cannot mark a newer
      // request ready.
      if (sequence == rangeSequence.get()) {
        rangeAcknowledged = if (accepted) sequence else -1L
      }
    }

    @JavascriptInterface
    fun publish(page: String, json: String) {
      if (page !in setOf("devices", "motion", "enhancer")) return
      // Malformed JSON is swallowed and the old snapshot stays, ageing until entries() treats it
      // as stale.
      runCatching {
        pages[page] = Snapshot(JSONObject(json), SystemClock.elapsedRealtime())
      }
    }

    @JavascriptInterface
    fun playbackState(): String = VrScriptSyncBridge.playbackStateJson()

    /** Edge-triggered player-return flag; true at most once per return while the UI is active. */
    @JavascriptInterface
    fun consumePlayerReturn(): Boolean =
      MainActivity.isUiForeground() && returnedFromPlayer.compareAndSet(true, false)

    /** Live BLE and USB device sessions as a JSON array. */
    @JavascriptInterface
    fun liveDeviceSessions(): String = JSONArray(BleBridge.liveSessions() + UsbBridge.liveSessions()).toString()

    /**
     * Every SR6 route the VR shell was opened with. Routes starting with "serial_" go to the USB
     * bridge, all others to the BLE bridge. Malformed JSON clears both.
     */
    @JavascriptInterface fun setSr6Routes(json: String) {
      // Any parse failure yields an empty list, so both bridges receive empty route lists.
      val routes = runCatching {
        val array = JSONArray(json)
        (0 until array.length()).map { array.optString(it) }
      }.getOrDefault(emptyList())
      BleBridge.setVrSr6Addresses(routes.filter { !it.startsWith("serial_") })
      UsbBridge.setVrSr6Devices(routes.filter { it.startsWith("serial_") })
    }

    @JavascriptInterface
    fun usbPlaybackStatus(): String = UsbBridge.vrStatusJson().toString()

    @JavascriptInterface
    fun setMotionConfig(json: String): Boolean {
      // Applies the config, then reports whether it actually took effect.
      VrScriptSyncBridge.applyMotionConfig(json)
      return VrScriptSyncBridge.motionConfigMatches(json)
    }

    @JavascriptInterface
    fun notify(message: String) {
      // Capped at 160 characters; entries() shows it as a disabled notice for 10s.
      deviceNotice = message.take(160)
      deviceNoticeAt = SystemClock.elapsedRealtime()
    }

    /** Completes the pending request; requests left unanswered time out after 20s. */
    @JavascriptInterface
    fun complete(id: String, message: String) = requests.complete(id, message)
  }

  private fun VrMenuEntry.entryIsMotionDiagnostic(): Boolean =
    id == "remote:motion:refresh" || id.startsWith("notice:")

  /**
   * Keeps the application context for the bridges this one drives (script sync, BLE and USB
   * routes) when the main activity has not set one. Repeated calls change nothing.
   */
  fun start(context: Context) {
    if (MainActivity.appContext == null) MainActivity.appContext = context.applicationContext
  }

  /**
   * Starts with a refresh entry, disabled while a request is pending, then adds notices and the
   * published entries. With an empty tab every entry shows, and an entry with no tab shows on
   * every tab. Example: with a request pending and a 2s-old snapshot, ordinary buttons are
   * disabled, resume is enabled, and estop, pause and stop stay enabled even on a stale snapshot.
   */
  fun entries(page: String, tab: String = ""): List<VrMenuEntry> {
    val snapshot = pages[page]
    val fresh = snapshot != null && SystemClock.elapsedRealtime() - snapshot.at < 5000
    val pending = requests.isPending()
    val menu = mutableListOf(
      VrMenuEntry(
        "remote:$page:refresh",
        "刷新状态",
        enabled = !pending,
      ),
    )
    if (deviceNotice.isNotBlank() && SystemClock.elapsedRealtime() - deviceNoticeAt < 10000) {
      menu += VrMenuEntry("notice:device-feedback", deviceNotice, enabled = false, kind = VrMenuKind.NOTICE)
    }
    requests.notice(page).takeIf { it.isNotBlank() }?.let {
      menu += VrMenuEntry("notice:remote", it, enabled = false, kind = VrMenuKind.NOTICE)
    }
    if (!fresh) {
      menu += VrMenuEntry(
        "notice:stale",
        "状态更新中；普通操作暂未开放，暂停与急停仍可使用。",
        enabled = false,
        kind = VrMenuKind.NOTICE,
      )
    }
    // Without a snapshot or an entries array, only refresh and the notices are returned.
    val actions = snapshot?.json?.optJSONArray("entries") ?: return menu
    for (index in 0 until actions.length()) {
      val item = actions.optJSONObject(index) ?: continue
      if (tab.isNotEmpty() && item.optString("tab").let { it.isNotEmpty() && it != tab }) continue
      val action = item.optString("id")
      // Emergency actions skip the freshness and pending gates but still obey the item's own
      // enabled flag.
      val emergency = action in setOf("estop", "pause", "stop")
      menu += VrMenuEntry(
        id = "remote:$page:$action",
        label = item.optString("label"),
        selected = item.optBoolean("selected"),
        enabled =
          (
            fresh && (!pending || action == "resume") || emergency
            ) && item.optBoolean("enabled", true),
        kind = when {
          // The first flag that matches wins: section before notice before range.
          item.optBoolean("section") -> VrMenuKind.SECTION
          item.optBoolean("notice") -> VrMenuKind.NOTICE
          item.optBoolean("range") -> VrMenuKind.RANGE
          else -> VrMenuKind.BUTTON
        },
        row = item.optString("row"),
        value = item.optDouble("value", 0.0).toFloat().coerceIn(0f, 1f),
        upper = item.optDouble("upper", 1.0).toFloat().coerceIn(0f, 1f),
      )
    }
    // On the motion page, the refresh entry and notices sort after the controls.
    if (page == "motion") {
      // sortedBy is stable and false sorts first, so controls and diagnostics each keep their
      // relative order.
      return menu.sortedBy { it.entryIsMotionDiagnostic() }
    }
    return menu
  }

  /**
   * Held updates for the same action within 60ms of the last send are dropped, and a release (held
   * false) is always sent. Example: held drags at 0, 30 and 70ms send at 0 and 70. Each send bumps
   * the sequence, which clears rangeReady until the page acknowledges.
   */
  fun requestRange(action: String, value: Float, upperHandle: Boolean, held: Boolean) {
    if (!action.matches(Regex("""remote:motion:range/[LR][0-2]""")) || value.isNaN() || value.isInfinite()) return
    val now = SystemClock.elapsedRealtime()
    if (held && lastRangeHeld && action == lastRangeAction && now - lastRangeSentAt < 60) return
    lastRangeSentAt = now
    lastRangeHeld = held
    lastRangeAction = action
    val sequence = rangeSequence.incrementAndGet()
    val range = JSONObject().put("sequence", sequence).put("value", value.coerceIn(0f, 1f))
      .put("handle", if (upperHandle) "max" else "min")
    val message = JSONObject()
      .put("page", "motion").put("action", action.removePrefix("remote:motion:"))
      .put("requestId", "range-$sequence").put("range", range).toString()
    MainActivity.postQuestControl(message)
  }

  /**
   * The > 0 check rejects both -1 from a rejection and 0 before the first acknowledgement.
   */
  fun rangeReady(): Boolean =
    rangeAcknowledged == rangeSequence.get() && rangeAcknowledged > 0

  /**
   * The next held update then skips the 60ms throttle.
   */
  fun cancelRangeCapture() { lastRangeHeld = false }

  /** Latest published enhancer state; empty when the snapshot is missing or older than 5s. */
  fun enhancerState(): String {
    val snapshot = pages["enhancer"] ?: return ""
    if (SystemClock.elapsedRealtime() - snapshot.at >= 5000) return ""
    return snapshot.json.optJSONObject("telemetry")?.optString("state").orEmpty()
  }

  // Freshness-gated enhancer telemetry; placeholder values when stale or not fresh.
  fun enhancerTelemetry(): JSONObject {
    val snapshot = pages["enhancer"]
    val telemetry = snapshot?.json?.optJSONObject("telemetry")
    return if (snapshot != null &&
      SystemClock.elapsedRealtime() - snapshot.at < 3000 &&
      telemetry?.optBoolean("fresh") == true
    ) {
      telemetry
    } else {
      JSONObject().put("fresh", false).put("pressure", "—").put("temperature", "—")
    }
  }

  fun hasConnectedEnhancer(): Boolean {
    val snapshot = pages["enhancer"]
    // The 10s window is longer than enhancerState's 5s, so connected can stay true briefly after
    // the state reads empty.
    if (snapshot == null ||
      SystemClock.elapsedRealtime() - snapshot.at >= 10000
    ) {
      return false
    }
    return snapshot.json.optJSONObject("telemetry")?.optBoolean("connected") == true
  }

  /** Sets the player-return flag read once via [Js.consumePlayerReturn]. */
  fun markPlayerReturn() { returnedFromPlayer.set(true) }

  fun request(page: String, action: String = "refresh") {
    if (page !in setOf("devices", "motion", "enhancer")) return
    // The local pause happens before the slot check, so an estop pauses motion even if begin
    // refuses it.
    if (action == "estop") VrScriptSyncBridge.pauseMotion()
    // Compose the message outside the monitor.
    val requestId = synchronized(requests) {
      requests.begin(page, action)
    } ?: return

    val message = JSONObject()
      .put("page", page)
      .put("action", action)
      .put("requestId", requestId)
      .toString()
    // Fail the request at once when the control page can't be reached.
    if (!MainActivity.postQuestControl(message)) {
      // The request fails at once instead of holding the slot until the 20s timeout.
      requests.complete(requestId, "控制服务未连接，请返回主页后重试")
    }
  }
}
