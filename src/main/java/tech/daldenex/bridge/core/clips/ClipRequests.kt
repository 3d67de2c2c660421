package tech.daldenex.bridge.core.clips

import tech.daldenex.bridge.core.IdeMessage
import tech.daldenex.bridge.core.PhoneMessage

/**
 * Роутинг `ClipList`/`ClipPut`/`ClipDel` в [ClipStore] и сборка ответов
 * клипов (`Ack`/`ClipAck`/`ClipListAck`/`Error`) обратно в IDE.
 * [otherClips] — дополнительные записи клипов, добавляемые в листинг.
 */
class ClipRequests(
    private val store: ClipStore,
    private val otherClips: () -> List<PhoneMessage.ClipEntry> = { emptyList() },
) {

    /** Фабрики ответов (замыкание по `nowMs`), либо пусто. */
    fun handle(msg: IdeMessage): List<(nowMs: Long) -> PhoneMessage> = when (msg) {
        is IdeMessage.ClipList -> listOf { nowMs ->
            PhoneMessage.ClipListAck(
                nowMs,
                msg.id,
                store.list().map { PhoneMessage.ClipEntry(it.name, it.sha256, it.bytes, "student") } + otherClips(),
            )
        }
        is IdeMessage.ClipPut -> listOf(put(msg))
        is IdeMessage.ClipDel -> listOf { nowMs ->
            if (store.delete(msg.name)) {
                // store.delete runs only when this factory is invoked, not inside handle.
                PhoneMessage.Ack(nowMs, msg.id)
            } else {
                // A false from delete is answered as E_NOT_FOUND under the request's own id.
                PhoneMessage.Error(nowMs, msg.id, "E_NOT_FOUND", "на роботе нет звука «${msg.name}»")
            }
        }
        else -> emptyList()
    }

    // Unlike list and delete, store.put runs here, when handle is called; the returned lambda only
    // adds nowMs to a reply already decided.
    private fun put(msg: IdeMessage.ClipPut): (Long) -> PhoneMessage = when (val r = store.put(
        msg.name,
        msg.sha256,
        msg.bytes,
        msg.seq,
        msg.total,
        msg.b64,
    )) {
        // промежуточный чанк — ack с тем же id
        ClipStore.PutResult.More -> { nowMs -> PhoneMessage.Ack(nowMs, msg.id) }
        is ClipStore.PutResult.Done -> { nowMs ->
            PhoneMessage.ClipAck(nowMs, msg.id, r.info.name, r.info.sha256)
        }
        is ClipStore.PutResult.Invalid -> { nowMs -> PhoneMessage.Error(nowMs, msg.id, "E_ARGS", r.msg) }
        is ClipStore.PutResult.Full -> { nowMs -> PhoneMessage.Error(nowMs, msg.id, "E_FULL", r.msg) }
    }

    /** При обрыве соединения прерываем незавершённую загрузку. */
    fun onDisconnect() {
        // Runs on link loss, so an upload cut off between chunks is abandoned in the store.
        store.abortUpload()
    }
}
