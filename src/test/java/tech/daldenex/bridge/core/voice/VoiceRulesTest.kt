package tech.daldenex.bridge.core.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.daldenex.bridge.core.voice.VoiceCommand.Companion.NAME

class VoiceRulesTest {
    private fun words(text: String, conf: Double = 1.0, startS: Double = 0.0) =
        text.split(' ').mapIndexed { i, w -> HeardWord(w, conf, startS + i * 0.4, startS + i * 0.4 + 0.3) }

    @Test
    fun theMatcherNormalisesAndTakesACommandAfterTheNameOrInItsWindow() {
        val m = VoiceMatcher()
        assertEquals(VoiceOutcome.Command(VoiceCommand.FORWARD), m.onFinal(words("${NAME.uppercase()} ВПЕРЕД"), 0))
        assertEquals(VoiceOutcome.Command(VoiceCommand.TURN_LEFT), m.onFinal(words("$NAME влево"), 0))
        assertEquals(VoiceOutcome.Rejected(RejectReason.NOT_A_COMMAND), m.onFinal(words("вперёд"), 0))
        assertEquals(VoiceOutcome.NameOnly, m.onFinal(words(NAME), 1_000))
        assertEquals(VoiceOutcome.Command(VoiceCommand.BACK), m.onFinal(words("назад", startS = 1.5), 2_000))
        assertEquals(VoiceOutcome.NameOnly, m.onFinal(words(NAME), 10_000))
        assertEquals(VoiceOutcome.Rejected(RejectReason.NOT_A_COMMAND), m.onFinal(words("назад"), 20_000))
        assertEquals(VoiceOutcome.Rejected(RejectReason.NOT_A_COMMAND), m.onFinal(words("$NAME [unk] вперёд"), 0))
        assertEquals(VoiceOutcome.Rejected(RejectReason.LOW_CONFIDENCE), m.onFinal(words("$NAME вперёд", conf = 0.5), 0))
        assertEquals(VoiceOutcome.Stop, m.onFinal(words("ну стой", conf = 0.3), 0))
        assertTrue(VoiceMatcher.isCleanStop(words("$NAME стоп")))
        assertFalse(VoiceMatcher.isCleanStop(words("стоп вперёд")))
    }

    @Test
    fun theTeachersPolicyIsKeptAndHeardOnlyOnChange() {
        var saved: Boolean? = null
        val policy = TeacherVoicePolicy(object : TeacherVoiceStore {
            override fun load() = true
            override fun save(allowed: Boolean) { saved = allowed }
        })
        val heard = ArrayList<Boolean>()
        policy.addListener { heard += it }
        policy.set(true)
        policy.set(false)
        policy.set(false)
        assertEquals(listOf(false), heard)
        assertEquals(false, saved)
        assertFalse(policy.allowed)
        assertEquals(VoiceMode.OFF, effectiveVoiceMode(VoiceMode.DEMO, teacherAllows = false))
    }

    @Test
    fun aCardFiresOnceAfterItsHoldAndAgainOnlyAfterLeaving() {
        val d = CardDebouncer()
        val card = listOf("daldenex:forward")
        // Frames every 100 ms; what fired, and when.
        fun show(codes: List<String>, fromMs: Long, toMs: Long) = (fromMs..toMs step 100).mapNotNull { t -> d.onFrame(codes, t)?.let { t to it } }
        assertEquals(emptyList<Any>(), show(card, 0, 500) + show(emptyList(), 600, 900)) // a blip shorter than the hold
        assertEquals(listOf(1_800L to VoiceCommand.FORWARD), show(card, 1_000, 3_000)) // held 800 ms, fired once
        assertEquals(emptyList<Any>(), show(emptyList(), 3_100, 3_500) + show(card, 3_600, 4_200)) // away too briefly to re-arm
        assertEquals(listOf(6_100L to VoiceCommand.FORWARD), show(emptyList(), 4_300, 5_300) + show(card, 5_300, 6_200))
        assertNull(d.onFrame(listOf("not-a-card"), 7_000))
    }

    @Test
    fun armHomingTakesTheShortWayAndCorrectsForTheRealGain() {
        assertEquals(10, ArmHoming.error(350))
        assertEquals(-20, ArmHoming.error(20))
        assertEquals(0, ArmHoming.error(365))
        var angle = 100
        val moves = ArrayList<Int>()
        // The arm turns only half of what it is told.
        assertEquals(0, ArmHoming.home(0, angle, null) { delta -> moves += delta; angle += delta / 2; angle })
        assertEquals(-100, moves.first())
        assertNull(ArmHoming.gainOf(100, 0))
    }
}
