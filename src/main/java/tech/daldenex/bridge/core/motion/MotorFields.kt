package tech.daldenex.bridge.core.motion

/**
 * The single definition of `#M`'s shape: `#M p1,p2,p3,p4;`, one field per
 * motor. A blank field holds that motor.
 */
object MotorFields {
    private const val CHANNELS = 4

    /**
     * Parse a `#M` line into its four fields — blank parses as `null` (the
     * motor holds). Returns `null` when [line] is not a four-field `#M` line,
     * so callers fall through to a raw send rather than inventing meaning.
     *
     * No clamping: values are passed on as given.
     */
    fun parse(line: String): Array<Int?>? {
        val t = line.trim()
        if (!t.startsWith("#M")) return null

        // Only one trailing ";" is removed, and a missing ";" is accepted. Three commas give four
        // fields, so "#M,,,;" is four blanks.
        val f = t.removePrefix("#M").removeSuffix(";").split(',')
        if (f.size != CHANNELS) return null

        // A blank field holds that motor (`null`); a field that does not
        // parse as an integer makes the whole line unparsed (`null` return)
        // rather than silently held.
        return Array(CHANNELS) { p ->
            val s = f[p].trim()
            // This `return null` exits parse itself, so "#M40,x,,;" yields null rather than a held
            // field.
            if (s.isEmpty()) null else s.toIntOrNull() ?: return null
        }
    }
}
