package tech.daldenex.bridge.core

/**
 * Bounded queue. With the default capacity of 64, non-droppable messages may fill it up to 512.
 */
class OutboundQueue(private val capacity: Int = 64) {

    companion object {
        const val OUT_COALESCE_CAP_BYTES = 8192

        private const val HARD_CEILING_MULTIPLIER = 8
    }

    private val queue = ArrayDeque<PhoneMessage>()

    private val hardCeiling: Int = capacity * HARD_CEILING_MULTIPLIER

    var droppedCount = 0L
        private set

    var droppedOutCount = 0L
        private set

    private fun isDroppable(msg: PhoneMessage): Boolean = msg is PhoneMessage.Tel || msg is PhoneMessage.Out

    private fun utf8Bytes(s: String): Int = s.toByteArray(Charsets.UTF_8).size

    private fun tryCoalesce(msg: PhoneMessage.Out): Boolean {
        val tail = queue.lastOrNull()
        if (tail is PhoneMessage.Out && tail.runId == msg.runId) {
            // Adjacent Out messages with the same runId merge into the tail unless the merged text
            // would exceed 8192 UTF-8 bytes. Merging never grows the queue, so it also succeeds at
            // capacity.
            if (utf8Bytes(tail.s) + utf8Bytes(msg.s) > OUT_COALESCE_CAP_BYTES) {
                return false
            }
            queue.removeLast()
            queue.addLast(tail.copy(s = tail.s + msg.s))
            return true
        }
        return false
    }

    @Synchronized
    fun offer(msg: PhoneMessage): Boolean {
        if (msg is PhoneMessage.Out && tryCoalesce(msg)) {
            return true
        }

        if (msg is PhoneMessage.LogsChunk) {
            // Only the newest LogsChunk is kept.
            queue.removeAll { it is PhoneMessage.LogsChunk }
        }

        // Normal capacity path: accept the new message if there is room.
        if (queue.size < capacity) {
            queue.addLast(msg)
            return true
        }

        // At capacity: shed the oldest droppable message (Tel first, then the
        // oldest Out) rather than rejecting the new one.
        val oldestTelIndex = queue.indexOfFirst { it is PhoneMessage.Tel }
        if (oldestTelIndex >= 0) {
            queue.removeAt(oldestTelIndex)
            droppedCount++
            queue.addLast(msg)
            return true
        }

        val oldestOutIndex = queue.indexOfFirst { it is PhoneMessage.Out }
        if (oldestOutIndex >= 0) {
            queue.removeAt(oldestOutIndex)
            droppedCount++
            droppedOutCount++
            queue.addLast(msg)
            return true
        }

        // No Tel/Out left in the queue.
        // - Droppable new message (Tel/Out): it is rejected and recorded as a drop
        //   so callers can see degradation via droppedCount.
        // - Non-droppable new message: admitted past full capacity up to the hard
        //   ceiling. Beyond the ceiling it is rejected as well and counted in
        //   droppedCount.
        if (isDroppable(msg)) {
            droppedCount++
            if (msg is PhoneMessage.Out) droppedOutCount++
            return false
        }
        if (queue.size < hardCeiling) {
            queue.addLast(msg)
            return true
        }
        droppedCount++
        return false
    }

    @Synchronized
    fun poll(): PhoneMessage? {
        if (queue.isEmpty()) return null
        // A queued LogsChunk is delivered ahead of everything else. Otherwise the order is first
        // in, first out.
        val firstLogsIndex = queue.indexOfFirst { it is PhoneMessage.LogsChunk }
        val index = if (firstLogsIndex >= 0) firstLogsIndex else 0
        return queue.removeAt(index)
    }

    @Synchronized
    fun size(): Int = queue.size

    @Synchronized
    fun isSaturated(): Boolean = queue.size >= hardCeiling
}
