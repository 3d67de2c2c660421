package tech.daldenex.bridge.core.motion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.daldenex.bridge.core.LoopbackSerialLink

class MotionRulesTest {
    private var now = 10_000L
    private val link = LoopbackSerialLink { now }
    private val later = mutableListOf<Pair<Long, Runnable>>()
    private val scheduler = object : MotionScheduler {
        override fun post(r: Runnable) { later += now to r }
        override fun postDelayed(r: Runnable, delayMs: Long) { later += now + delayMs to r }
        override fun cancel(r: Runnable) { later.removeAll { it.second === r } }
    }
    private val mc = MotionBridge.create(MotionTransport(link), scheduler, { now }).controller()
    private fun lines() = String(link.writtenBytes(), Charsets.US_ASCII).trim().split("\n")

    @Test
    fun theLeaseKeepsOtherSourcesOffUntilItRunsOut() {
        assertTrue(mc.driveContinuous(MotionSource.UI_BUTTON, MotionDirection.FORWARD, 100))
        assertFalse(mc.driveContinuous(MotionSource.VOICE, MotionDirection.BACKWARD, 100))
        assertFalse(mc.stop(MotionSource.VOICE))
        now += 800
        assertTrue(mc.driveContinuous(MotionSource.VOICE, MotionDirection.BACKWARD, 100))
        assertEquals(MotionSource.VOICE, mc.busyOwner())
    }

    @Test
    fun anEmergencyStopBumpsTheEpochAndFreesTheWheels() {
        mc.driveContinuous(MotionSource.UI_BUTTON, MotionDirection.FORWARD, 100)
        val before = mc.stopEpoch()
        mc.emergencyStop(scheduleSecondStop = false)
        assertTrue(mc.stopEpoch() > before)
        assertEquals("#M0,0,0,0;", lines().last())
        // The stop released the lease: nobody holds the wheels, so any source may drive again.
        assertTrue(mc.driveContinuous(MotionSource.VOICE, MotionDirection.FORWARD, 50))
    }
}
