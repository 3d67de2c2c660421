package tech.daldenex.bridge.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class JsonTest {

    @Test
    fun integersStayIntegersAndDecimalsDoNot() {
        val o = Json.decode("""{"a":-12,"b":2.5,"c":1e3,"d":92233720368547758070}""") as JsonValue.Obj
        assertEquals(JsonValue.Num(-12, null), o.fields["a"])
        assertEquals(JsonValue.Num(null, 2.5), o.fields["b"])
        assertEquals(JsonValue.Num(null, 1000.0), o.fields["c"])
        assertEquals(null, (o.fields["d"] as JsonValue.Num).asLong)
    }

    @Test
    fun stringsRoundTripWithEscapesAndKeyOrder() {
        val text = """{"z":"a\"b\\c\/\n\t\u00e9\ud83d\ude00","a":[true,false,null]}"""
        val value = Json.decode(text) as JsonValue.Obj
        assertEquals("a\"b\\c/\n\té\uD83D\uDE00", (value.fields["z"] as JsonValue.Str).value)
        assertEquals(listOf("z", "a"), value.fields.keys.toList())
        val again = Json.encode(value)
        assertEquals(value, Json.decode(again))
        assertTrue(!again.contains('\n') && again.startsWith("{\"z\""))
        assertEquals("\"\\u0001\"", Json.encode(JsonValue.Str("\u0001")))
    }

    @Test
    fun badInputReportsItsOffset() {
        for ((text, offset) in listOf("""{"a":1,}""" to 7, """[1 2]""" to 3, """"abc""" to 4, """{"a":01}""" to 6, "\"\u0001\"" to 1)) {
            try {
                Json.decode(text)
                fail("accepted $text")
            } catch (e: JsonException) {
                assertEquals(text, offset, e.offset)
            }
        }
    }
}
