package tech.daldenex.bridge.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class BtChannelCodecTest {

    @Test
    fun ideFrameDecodesAndPhoneFrameEncodesAsOneLine() {
        val drive = BtChannelCodec.decodeIde("""{"t":"drive","id":7,"left":-40,"right":100,"aux":{"3":25}}""")
        assertEquals(IdeMessage.Drive(7, -40, 100, mapOf(3 to 25)), drive)

        val line = BtChannelCodec.encode(PhoneMessage.Error(2, 7, "E_ARGS", "строка\n\"кавычки\"", attemptsLeft = 2))
        assertFalse(line.contains('\n'))
        assertEquals(
            """{"t":"error","id":2,"re":7,"code":"E_ARGS","msg":"строка\n\"кавычки\"","attempts_left":2}""",
            line,
        )
        assertEquals(PhoneMessage.Error(2, 7, "E_ARGS", "строка\n\"кавычки\"", attemptsLeft = 2), BtChannelCodec.decodePhone(line))
    }

    @Test
    fun malformedLinesCarryTheirCodes() {
        fun code(line: String) = try {
            BtChannelCodec.decodeIde(line); "ok"
        } catch (e: BtChannelException) {
            "${e.code}/${e.re}"
        }
        assertEquals("E_JSON/0", code("""{"t":"ping","id":1"""))
        assertEquals("E_ARGS/0", code("""{"id":1}"""))
        assertEquals("E_TYPE/0", code("""{"t":"ping","id":1.5}"""))
        assertEquals("E_ARGS/4", code("""{"t":"set_telemetry","id":4,"hz":3}"""))
    }
}
