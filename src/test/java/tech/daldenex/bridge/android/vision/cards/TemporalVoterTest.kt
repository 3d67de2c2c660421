package tech.daldenex.bridge.android.vision.cards

import org.junit.Assert.assertEquals
import org.junit.Test

class TemporalVoterTest {
    private fun votes(voter: TemporalVoter, vararg frames: Pair<String, Float>) =
        frames.map { (label, conf) -> voter.update(listOf(Classifier.Prediction(label, conf))).single() }.last()

    @Test
    fun aCellLocksOnlyOnAFullWindowWithEnoughConfidentVotes() {
        val voter = TemporalVoter(1)
        assertEquals("a" to false, votes(voter, *Array(9) { "a" to 0.9f }).let { it.label to it.locked }) // the window is not full yet
        assertEquals(true, votes(voter, "b" to 0.9f).locked) // 9 of 10 for "a"
        voter.reset()
        val mixed = votes(voter, *Array(6) { "a" to 0.9f }, *Array(4) { "b" to 0.9f })
        assertEquals("a" to false, mixed.label to mixed.locked) // 6 votes are too few
        voter.reset()
        assertEquals(false, votes(voter, *Array(10) { "a" to 0.7f }).locked) // unsure votes
    }
}
