package tech.daldenex.bridge.core.programs

/**
 * Действия при заброшке программы. Ядро не знает ни о моторах, ни о звуке —
 * реализации передаёт вызывающая сторона.
 */
class AbandonPorts(
    /** Остановить моторы, запущенные программой. */
    val stopProgramMotors: () -> Unit,
    /** Снять звук. */
    val cutSound: () -> Unit,
)
