/*
 * The rules the sync jobs rest on: fill-axis motion, the built-in script lease, the single
 * in-flight Quest control request and the native SKYBOX clock's generation count.
 */
package com.sydetor.app

import com.sydetor.app.SkyboxClockFeed.Pipeline
import com.sydetor.app.SkyboxClockFeed.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncRulesTest {
    @Test
    fun fillMotionFollowsTheScriptWithinTheSpreadAroundTheCentre() {
        val follow = VrFillProfile("follow", 0.3, 0.0, false, 0L, 0.5)
        // An L0 script value of 120 comes back as 100 for this profile.
        assertEquals(100.0, VrAxisFillMotion.axisPosition("L0", 120.0, 0.5, 0L, 1L, follow), 1e-9)
        assertEquals(73.0, VrAxisFillMotion.axisPosition("L1", 100.0, 0.5, 500L, 1L, follow), 1e-9)
        // Inverting mirrors the L1 result, 100 − 73 = 27.
        assertEquals(27.0, VrAxisFillMotion.axisPosition("L1", 100.0, 0.5, 500L, 1L, follow.copy(invert = true)), 1e-9)
        // Raising the third argument from 0.5 to 5.0 moves the same L1 sample from 73 to 96.
        assertEquals(96.0, VrAxisFillMotion.axisPosition("L1", 100.0, 5.0, 500L, 1L, follow), 1e-9)
        val natural = VrAxisFillMotion.profiles.getValue("R1")
        // R1's built-in profile is sampled every 37 ms over 20 s, with 7 as the fifth argument.
        val path = (0L..20_000L step 37L).map { VrAxisFillMotion.axisPosition("R1", 60.0, 0.5, it, 7L, natural) }
        // Every sample stays inside 25..75, and more than 100 distinct values show that the axis
        // keeps moving instead of holding one point.
        assertTrue(path.all { it in 25.0..75.0 } && path.distinct().size > 100)
        // The same inputs give exactly the same path again, so the motion is reproducible from its
        // arguments.
        assertEquals(path, (0L..20_000L step 37L).map { VrAxisFillMotion.axisPosition("R1", 60.0, 0.5, it, 7L, natural) })
        // Changing only the fifth argument from 7 to 8, or only the axis name below, gives a
        // different path.
        assertNotEquals(path, (0L..20_000L step 37L).map { VrAxisFillMotion.axisPosition("R1", 60.0, 0.5, it, 8L, natural) })
        assertNotEquals(path, (0L..20_000L step 37L).map { VrAxisFillMotion.axisPosition("R2", 60.0, 0.5, it, 7L, natural) })
        // valueNoise at 2.5 equals the mean of its values at 2 and 3, with the same second
        // argument.
        val mid = (VrAxisFillMotion.valueNoise(2.0, 3.0) + VrAxisFillMotion.valueNoise(3.0, 3.0)) / 2
        assertEquals(mid, VrAxisFillMotion.valueNoise(2.5, 3.0), 1e-12)
    }

    @Test
    fun builtinLeaseHoldsOnlyTheLatestSessionAndItsSource() {
        val lease = VrBuiltinScriptLease()
        // The source is compared without its surrounding spaces or its case, so " Video-A "
        // matches "video-a".
        val first = lease.begin(" Video-A ")
        assertTrue(lease.matches(first, "video-a"))
        // A different source does not match, and neither does token 0.
        assertFalse(lease.matches(first, "video-b") || lease.matches(0L, "video-a"))
        // ownerForToken returns ownerId only for the current token; the next begin clears it, so
        // after that neither the stale token nor the new one reports an owner.
        lease.ownerId = 41L
        assertEquals(41L, lease.ownerForToken(first))
        val second = lease.begin("video-b")
        // Tokens increase with each begin, and each begin makes the earlier token stale.
        assertTrue(second > first)
        assertFalse(lease.matches(first, "video-a"))
        assertEquals(0L, lease.ownerForToken(first))
        assertEquals(0L, lease.ownerForToken(second))
    }

    @Test
    fun questRequestsKeepOneSlotThatEmergencyActionsPreemptAndTimeOut() {
        var now = 1_000L
        // The clock is a lambda over now, so the test moves time forward without waiting.
        val requests = QuestControlRequests { now }
        val connect = requests.begin("devices", "connect")!!
        // While connect holds the single slot, an ordinary request is refused with null and the
        // busy page shows the processing notice.
        assertNull(requests.begin("motion", "scan"))
        assertEquals("正在处理…", requests.notice("devices"))
        // estop is accepted even though the slot is busy and takes it over; the devices page then
        // tells the user to refresh for the earlier result.
        val estop = requests.begin("motion", "estop")!!
        assertEquals("暂停 / 急停优先处理；请刷新查看之前操作的结果", requests.notice("devices"))
        // Completing the superseded connect token does not free the slot.
        requests.complete(connect, "late")
        assertTrue(requests.isPending())
        // resume also preempts, this time replacing estop, whose late completion is ignored in the
        // same way.
        val resume = requests.begin("motion", "resume")!!
        requests.complete(estop, "late")
        assertTrue(requests.isPending())
        // Only the current token's completion ends the request, and its 200-character result is
        // cut to 160 for the notice.
        requests.complete(resume, "x".repeat(200))
        assertFalse(requests.isPending())
        assertEquals(160, requests.notice("motion").length)
        val pause = requests.begin("enhancer", "pause")!!
        // The timeout is 20,000 ms from begin: the request is still pending at 19,999 and has
        // expired at 20,000.
        now += 19_999L
        assertTrue(requests.isPending())
        now += 1L
        assertFalse(requests.isPending())
        // A completion that arrives after the timeout leaves the timeout notice in place.
        requests.complete(pause, "late")
        assertEquals("操作超时，结果尚未确认；请刷新设备状态", requests.notice("enhancer"))
    }

    @Test
    fun nativeClockCountsAGenerationPerStartSourcePipelineOrReload() {
        val tracker = SkyboxNativeClockTracker()
        // The defaults describe a native pipeline playing a Windows-style path with serial 3, and
        // each call below changes only the fields it names.
        fun update(pipeline: Pipeline = Pipeline.NATIVE, state: State = State.PLAYING, source: String = "C:\\v\\a\\", serial: Long = 3L) =
            tracker.update(SkyboxNativeClockTracker.Probe(pipeline, state, source, 0L, 0L, 1.0, serial))
        // A NONE pipeline counts nothing, so the generation stays at 0.
        assertEquals(0L, update(pipeline = Pipeline.NONE).generation)
        val first = update()
        assertEquals(1L, first.generation)
        // The source is normalised: backslashes become slashes and the trailing separator is
        // dropped.
        assertEquals("C:/v/a", first.probe.source)
        // Pausing, a serial of 0 or an empty source do not start a new generation.
        assertEquals(listOf(1L, 1L, 1L), listOf(update(state = State.PAUSED), update(serial = 0L), update(source = "")).map { it.generation })
        // A new serial of 4 counts as a reload and bumps the count to 2; a new source bumps it to
        // 3, and switching to UNITY bumps it to 4.
        assertEquals(2L, update(serial = 4L).generation)
        assertEquals(3L, update(source = "/v/b", serial = 4L).generation)
        assertEquals(4L, update(pipeline = Pipeline.UNITY, source = "/v/b", serial = 4L).generation)
        // An ENDED probe counts nothing, even though its serial, source and pipeline all differ
        // from the previous probe.
        assertEquals(4L, update(state = State.ENDED, serial = 5L).generation)
        // Serial 5 on UNITY is new against the last counted serial of 4, so the count bumps to 5;
        // sending the identical probe again leaves it at 5.
        assertEquals(5L, update(pipeline = Pipeline.UNITY, source = "/v/b", serial = 5L).generation)
        assertEquals(5L, update(pipeline = Pipeline.UNITY, source = "/v/b", serial = 5L).generation)
    }
}
