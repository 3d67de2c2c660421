package tech.daldenex.bridge.core.protocol05

/**
 * Распарсенный #-фрейм: #D — четыре значения одометрии, #P — четыре
 * флага присутствия моторов (0/1), всё остальное — [Unknown].
 */
sealed interface Proto05Frame {
    /**
     * The generated equals compares arrays by reference, so frames with equal contents are not
     * equal.
     */
    data class Odometry(val positions: IntArray) : Proto05Frame
    data class MotorPresence(val present: BooleanArray) : Proto05Frame
    data class Unknown(val raw: String) : Proto05Frame
}
