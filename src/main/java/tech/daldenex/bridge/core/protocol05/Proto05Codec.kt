package tech.daldenex.bridge.core.protocol05

/**
 * Codec протокола `05`.
 *
 * Команды (все завершаются \n):
 *  - "#GD;\n" — опрос абсолютной одометрии. Ответ — "#D" с четырьмя
 *     значениями, [Proto05Frame.Odometry] получает raw * [FIRMWARE_ODO_DEG_PER_UNIT].
 *  - "#GP;\n" — опрос присутствия моторов; ответ — "#P",
 *     [Proto05Frame.MotorPresence].
 *  - "#GE;\n" — опрос скорости с энкодеров.
 *
 * Всё, что не начинается с "#D"/"#P" или содержит меньше четырёх чисел,
 * разбирается как [Proto05Frame.Unknown].
 */
object Proto05Codec {

    /** Множитель raw-значения одометрии из прошивки. */
    const val FIRMWARE_ODO_DEG_PER_UNIT: Int = 2

    const val POLL_ODOMETRY: String = "#GD;\n"
    const val POLL_ODOMETRY_FRAME: String = "#GD;"
    const val POLL_PRESENCE: String = "#GP;\n"
    const val POLL_SPEED: String = "#GE;\n"

    const val PORTS_COUNT = 4
    private val INTEGER = Regex("-?\\d+")

    fun encodePollOdometry(): String = POLL_ODOMETRY

    fun encodePollPresence(): String = POLL_PRESENCE

    fun encodePollEncoderSpeed(): String = POLL_SPEED

    fun parse(frame: String): Proto05Frame {
        val trimmed = frame.trim()
        val kind = trimmed.take(KIND_LENGTH)
        if (kind != "#D" && kind != "#P") return Proto05Frame.Unknown(trimmed)
        // Only the first four integers after the two-character tag are used, and extra numbers are
        // ignored. toIntOrNull drops a number outside Int range, so the frame comes up short and
        // parses as Unknown.
        val values = INTEGER.findAll(trimmed.drop(KIND_LENGTH))
            .take(PORTS_COUNT)
            .map { it.value.toIntOrNull() }
            .toList()
            .filterNotNull()
        if (values.size < PORTS_COUNT) return Proto05Frame.Unknown(trimmed)
        return if (kind == "#D") {
            // Умножаем в Long, чтобы raw * 2 не переполнил int32;
            // значение вне диапазона Int даёт Unknown.
            val doubled = values.map { it.toLong() * FIRMWARE_ODO_DEG_PER_UNIT.toLong() }
            if (doubled.any { it > Int.MAX_VALUE || it < Int.MIN_VALUE }) {
                return Proto05Frame.Unknown(trimmed)
            }
            // Example: "#D 10 -3 0 7" gives positions 20, -6, 0, 14.
            Proto05Frame.Odometry(IntArray(PORTS_COUNT) { doubled[it].toInt() })
        } else {
            // Any nonzero value counts as present, not only 1.
            Proto05Frame.MotorPresence(BooleanArray(PORTS_COUNT) { values[it] != 0 })
        }
    }

    private const val KIND_LENGTH = 2
}
