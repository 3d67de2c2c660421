package tech.daldenex.bridge.core.logs

/** На чём собирается журнал и идёт таймер срока снимка. Состояния внутри
 *  не держит: снимок и таймер хранит PhoneLogRequests. */
internal interface LogsWorker {
    /** Выполнить сразу на воркере. */
    fun execute(task: Runnable)

    /** Выполнить через delayMs; возвращает отмену. Уже начавшаяся задача добежит. */
    fun schedule(delayMs: Long, task: Runnable): () -> Unit

    /** Отбросить незапущенное и закрыться: принимать задачу после вызова нельзя. */
    fun shutdown()
}
