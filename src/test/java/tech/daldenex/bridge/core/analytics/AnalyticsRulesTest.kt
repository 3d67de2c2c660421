package tech.daldenex.bridge.core.analytics

import java.io.File
import java.io.IOException
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.daldenex.bridge.core.NoOpBridgeLog
import tech.daldenex.stubs.ReportServer

class AnalyticsRulesTest {
    private val root = File("target/test-analytics").apply { deleteRecursively(); mkdirs() }
    private var now = 1_800_000_000_000L

    @Test
    fun eventsWaitWhileTheServerIsDownAndGoOutAndAreDeletedWhenItIsBack() {
        val port = ServerSocket(0).use { it.localPort }
        val queue = AnalyticsQueue(File(root, "queue"), AnalyticsContext("0.8.25", "prod", "android-1", "s1"), { now }, NoOpBridgeLog)
        queue.open()
        queue.enqueue(AnalyticsCatalog.EVENT_APP_STARTED, mapOf("first_run" to true), now)
        val sender = AnalyticsSender(queue, HttpAnalyticsTransport(), { "http://127.0.0.1:$port" }, { now }, NoOpBridgeLog)

        sender.tick() // nobody listens
        assertEquals(1, queue.size())
        val server = ReportServer.serve(File(root, "server"), port)
        try {
            now += Backoff.BASE_MS - 1
            sender.tick() // still backing off
            assertFalse(File(root, "server/analytics.jsonl").exists())
            now += 1
            sender.tick()
            assertEquals(0, queue.size())
            assertTrue(File(root, "server/analytics.jsonl").readText().contains("\"name\":\"app.started\""))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun theAnswerDecidesTheBatchAndFailuresBackOffDoubling() {
        assertEquals(BatchVerdict.DELETE, AnswerClassifier.classify(TransportResult.Answer(200, "{\"\":true}")))
        assertEquals(BatchVerdict.KEEP, AnswerClassifier.classify(TransportResult.Answer(200, "{}")))
        assertEquals(BatchVerdict.DROP_AND_COUNT, AnswerClassifier.classify(TransportResult.Answer(413, "{\"\":false}")))
        assertEquals(BatchVerdict.KEEP, AnswerClassifier.classify(TransportResult.Answer(400, "not json")))
        assertEquals(BatchVerdict.KEEP, AnswerClassifier.classify(TransportResult.Answer(503, "{\"\":false}")))
        assertEquals(BatchVerdict.KEEP, AnswerClassifier.classify(TransportResult.TransportFailure(IOException("down"), false)))
        assertEquals(listOf(0L, 60_000L, 120_000L, 240_000L, 30 * 60_000L), listOf(0, 1, 2, 3, 9).map(Backoff::waitMs))
    }
}
