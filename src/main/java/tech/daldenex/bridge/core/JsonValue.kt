/*
 * Models parsed JSON and converts between it and text. decode runs a recursive-descent Parser that
 * holds a single cursor, pos. Each parse method starts on the character that selected it and
 * leaves pos just past what it consumed. skipSpace runs between tokens. Errors throw JsonException
 * carrying the cursor position. encode walks the tree recursively into a single StringBuilder. A
 * Num built by the parser holds exactly one of its two fields, but encode also handles one with
 * both fields null.
 */
package tech.daldenex.bridge.core

/**
 * A parsed JSON value. An integer literal is a [Num] with [Num.asLong] set and [Num.asDouble]
 * null; a literal with a fraction or exponent has only [Num.asDouble]. [Obj] keeps key order.
 */
sealed class JsonValue {
    data class Obj(val fields: MutableMap<String, JsonValue> = LinkedHashMap()) : JsonValue()
    data class Arr(val items: List<JsonValue>) : JsonValue()
    data class Str(val value: String) : JsonValue()
    data class Num(val asLong: Long?, val asDouble: Double? = null) : JsonValue()
    data class Bool(val value: Boolean) : JsonValue()
    object Null : JsonValue()
}

/** JSON text ↔ [JsonValue]. [encode] writes one compact line and keeps key order. */
object Json {

    /**
     * Only whitespace may follow the value: for "1 2", value() stops at pos 1, skipSpace moves to
     * pos 2, and decode fails there.
     */
    fun decode(text: String): JsonValue {
        val parser = Parser(text)
        parser.skipSpace()
        val value = parser.value()
        parser.skipSpace()
        if (parser.pos < text.length) parser.fail("unexpected text after the value")
        return value
    }

    fun encode(value: JsonValue): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: JsonValue) {
        when (value) {
            is JsonValue.Obj -> {
                out.append('{')
                var first = true
                for ((k, v) in value.fields) {
                    if (!first) out.append(',')
                    first = false
                    writeString(out, k)
                    out.append(':')
                    write(out, v)
                }
                out.append('}')
            }
            is JsonValue.Arr -> {
                out.append('[')
                value.items.forEachIndexed { i, v ->
                    if (i > 0) out.append(',')
                    write(out, v)
                }
                out.append(']')
            }
            is JsonValue.Str -> writeString(out, value.value)
            is JsonValue.Num -> {
                val d = value.asDouble
                when {
                    // asLong is checked first, so a Num with both fields set is written as the
                    // integer.
                    value.asLong != null -> out.append(value.asLong)
                    // NaN and the infinities have no JSON form and become null. A finite double
                    // such as 1e10 is written as "1.0E10", which parses back as the same double.
                    d != null && d.isFinite() -> out.append(d.toString())
                    else -> out.append("null")
                }
            }
            is JsonValue.Bool -> out.append(value.value)
            JsonValue.Null -> out.append("null")
        }
    }

    private fun writeString(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\u2028', '\u2029' -> out.append(String.format("\\u%04x", c.code))
                else -> if (c < ' ') out.append(String.format("\\u%04x", c.code)) else out.append(c)
            }
        }
        out.append('"')
    }

    private class Parser(val text: String) {
        var pos = 0

        fun fail(message: String): Nothing = throw JsonException(message, pos)

        fun skipSpace() {
            while (pos < text.length && text[pos] in " \t\r\n") pos++
        }

        fun value(): JsonValue {
            if (pos >= text.length) fail("unexpected end of input")
            return when (val c = text[pos]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> JsonValue.Str(string())
                't' -> literal("true", JsonValue.Bool(true))
                'f' -> literal("false", JsonValue.Bool(false))
                'n' -> literal("null", JsonValue.Null)
                else -> if (c == '-' || c in '0'..'9') number() else fail("unexpected character '$c'")
            }
        }

        private fun literal(word: String, value: JsonValue): JsonValue {
            // text[pos] is in range because value() checked pos before dispatching here. Input
            // such as "tru" or "nul" fails.
            if (!text.startsWith(word, pos)) fail("unexpected character '${text[pos]}'")
            pos += word.length
            return value
        }

        private fun obj(): JsonValue.Obj {
            pos++
            val fields = LinkedHashMap<String, JsonValue>()
            skipSpace()
            // An empty object returns at once. After a comma the loop demands a key, so a trailing
            // comma as in {"a":1,} fails with "expected a string key".
            if (pos < text.length && text[pos] == '}') { pos++; return JsonValue.Obj(fields) }
            while (true) {
                skipSpace()
                if (pos >= text.length || text[pos] != '"') fail("expected a string key")
                val key = string()
                skipSpace()
                expect(':')
                skipSpace()
                // For a duplicate key the later value wins, and the LinkedHashMap keeps the key
                // where it first appeared.
                fields[key] = value()
                skipSpace()
                if (pos < text.length && text[pos] == ',') { pos++; continue }
                expect('}')
                return JsonValue.Obj(fields)
            }
        }

        private fun arr(): JsonValue.Arr {
            pos++
            val items = ArrayList<JsonValue>()
            skipSpace()
            // A trailing comma as in [1,] fails, because value() meets ']' and reports an
            // unexpected character.
            if (pos < text.length && text[pos] == ']') { pos++; return JsonValue.Arr(items) }
            while (true) {
                skipSpace()
                items.add(value())
                skipSpace()
                if (pos < text.length && text[pos] == ',') { pos++; continue }
                expect(']')
                return JsonValue.Arr(items)
            }
        }

        private fun expect(c: Char) {
            if (pos >= text.length) fail("expected '$c' but the input ended")
            if (text[pos] != c) fail("expected '$c'")
            pos++
        }

        private fun string(): String {
            pos++
            val sb = StringBuilder()
            while (true) {
                if (pos >= text.length) fail("unterminated string")
                val c = text[pos]
                when {
                    c == '"' -> { pos++; return sb.toString() }
                    c == '\\' -> {
                        if (pos + 1 >= text.length) fail("unterminated string")
                        when (val e = text[pos + 1]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                if (pos + 6 > text.length) fail("bad \\u escape")
                                val hex = text.substring(pos + 2, pos + 6)
                                val code = hex.toIntOrNull(16)
                                // toIntOrNull(16) accepts a leading sign, so a sign is rejected
                                // here to allow hex digits only.
                                if (code == null || hex.any { it == '+' || it == '-' }) fail("bad \\u escape")
                                // Each escape yields one UTF-16 unit. A surrogate pair written as
                                // two escapes joins into one character in the result.
                                sb.append(code.toChar())
                                // Together with the shared pos += 2 below, this skips all six
                                // characters of the escape.
                                pos += 4
                            }
                            else -> fail("bad escape '\\$e'")
                        }
                        pos += 2
                    }
                    // Raw control characters are not allowed inside strings; they must be escaped.
                    c < ' ' -> fail("control character in string")
                    else -> { sb.append(c); pos++ }
                }
            }
        }

        private fun number(): JsonValue.Num {
            val start = pos
            if (text[pos] == '-') pos++
            if (pos >= text.length || text[pos] !in '0'..'9') fail("bad number")
            // A leading 0 ends the integer part, so "012" reads as 0 and then fails on the '1'
            // that is left over.
            if (text[pos] == '0') pos++ else while (pos < text.length && text[pos] in '0'..'9') pos++
            var integral = true
            if (pos < text.length && text[pos] == '.') {
                integral = false
                pos++
                if (pos >= text.length || text[pos] !in '0'..'9') fail("bad number")
                while (pos < text.length && text[pos] in '0'..'9') pos++
            }
            if (pos < text.length && (text[pos] == 'e' || text[pos] == 'E')) {
                integral = false
                pos++
                if (pos < text.length && (text[pos] == '+' || text[pos] == '-')) pos++
                if (pos >= text.length || text[pos] !in '0'..'9') fail("bad number")
                while (pos < text.length && text[pos] in '0'..'9') pos++
            }
            val literal = text.substring(start, pos)
            // An integer that does not fit in a Long, such as 9223372036854775808, falls through
            // and becomes a double. "-0" becomes the Long 0.
            if (integral) literal.toLongOrNull()?.let { return JsonValue.Num(it, null) }
            return JsonValue.Num(null, literal.toDouble())
        }
    }
}
