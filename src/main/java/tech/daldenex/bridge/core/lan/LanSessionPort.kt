package tech.daldenex.bridge.core.lan

import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.PhoneMessage

/** Транспорт LAN-сеанса, которым пользуется [LanSessionGate]. */
interface LanSessionPort {
    /** Занят ли робот другим соединением. */
    fun robotHeldByOther(): Boolean

    /** IP-адрес удалённой стороны. */
    val remoteIp: String?

    /**
     * Called once, after Hello passes admission and before LanChallenge is sent.
     */
    fun bindLaptop(laptopId: String)

    /** Отправляет кадр, собранный по выданному id. */
    fun send(build: (id: Long) -> PhoneMessage)

    /**
     * The gate uses this only for the pairing wait notice.
     */
    fun sendWithoutClose(build: (id: Long) -> PhoneMessage)

    /** Отправляет кадр и закрывает соединение. */
    fun sendThenClose(build: (id: Long) -> PhoneMessage)

    /**
     * Also used without any frame, on challenge timeout and on silent outcomes.
     */
    fun close()

    /** Допускает ноутбук [laptopId] в рабочий сеанс. */
    fun admit(laptopId: String, hello: IdeMessage.Hello)
}
