package tech.daldenex.bridge.core.logs

import tech.daldenex.bridge.core.PhoneMessage

/** Ответы соединениям IDE. Запрос отвечает в то соединение, что его
 *  прислало, а не в текущее. */
internal interface IdeReplies {
    /** Активное соединение IDE. null -- IDE не подключена. */
    fun current(): Any?

    /** true -- отправлено, false -- этого соединения уже нет. */
    fun send(to: Any, build: (Long) -> PhoneMessage): Boolean
}
