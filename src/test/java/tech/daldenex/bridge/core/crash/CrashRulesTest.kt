package tech.daldenex.bridge.core.crash

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.daldenex.bridge.core.NoOpBridgeLog

class CrashRulesTest {
    private val root = File("target/test-crash").apply { deleteRecursively(); mkdirs() }
    private var now = 1_800_000_000_000L

    private fun crashIn(className: String) = RuntimeException("boom").apply {
        stackTrace = arrayOf(StackTraceElement("java.lang.Thread", "run", null, 1), StackTraceElement(className, "f", null, 1))
    }

    @Test
    fun threeSdkCrashesInARowTurnReportingOffForThatVersionOnly() {
        val file = File(root, KillSwitch.FILE_NAME)
        val ks = KillSwitch(file, 73, NoOpBridgeLog)
        repeat(2) { ks.onCrash(crashIn("io.sentry.Hub")) }
        ks.onCrash(crashIn("tech.daldenex.bridge.X")) // an app crash breaks the run
        repeat(2) { ks.onCrash(crashIn("io.sentry.Hub")) }
        assertEquals(KillSwitch.Start.Run, ks.onStart())
        ks.onCrash(crashIn("io.sentry.Hub"))
        assertEquals(KillSwitch.Start.Off(3), KillSwitch(file, 73, NoOpBridgeLog).onStart())
        assertEquals(KillSwitch.Start.Run, KillSwitch(file, 74, NoOpBridgeLog).onStart())
    }

    @Test
    fun theThrottleSendsOneReportAnHourAndCountsTheRestAcrossRestarts() {
        val file = File(root, "throttle.txt")
        val throttle = CrashThrottle(file, { now }, NoOpBridgeLog)
        assertEquals(CrashThrottle.Verdict(true, 0), throttle.check("ValueError@runner:10"))
        now += 1000
        assertEquals(CrashThrottle.Verdict(false, 1), throttle.check("ValueError@runner:10"))
        assertEquals(CrashThrottle.Verdict(true, 0), throttle.check("KeyError@runner:3"))
        now += CrashThrottle.WINDOW_MS
        assertEquals(CrashThrottle.Verdict(true, 1), CrashThrottle(file, { now }, NoOpBridgeLog).check("ValueError@runner:10"))
    }

    @Test
    fun theEnvelopeCacheHoldsAHundredAndDropsTheOld() {
        val cache = File(root, "sentry-cache").apply { mkdirs() }
        repeat(99) { File(cache, "$it.envelope").writeText("e") }
        File(cache, "0.envelope").setLastModified(now - EnvelopeCacheCap.MAX_AGE_MS - 1)
        val cap = EnvelopeCacheCap(cache) { now }
        assertTrue(cap.admit())
        assertFalse(cap.admit())
        assertEquals(1, cap.purgeOld())
        assertTrue(cap.admit())
    }
}
