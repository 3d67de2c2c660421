package tech.daldenex.bridge.core.programs

/**
 * Действия при остановке программы. Ядро не знает ни о моторах, ни о звуке —
 * реализации передаёт вызывающая сторона.
 */
class HaltPorts(
    /** Заблокировать запуск программы. */
    val blockProgram: () -> Unit,
    /** Форс-останов моторов; возвращает epoch останова или null. */
    val emergencyStop: () -> Long?,
    /** Торможение; true, если команда записана. */
    val brake: () -> Boolean,
    /** Кат звука — как [AbandonPorts.cutSound]. */
    val cutSound: () -> Unit,
    /** Пометить отмену; по умолчанию no-op. */
    val markCancel: () -> Unit = {},
)
