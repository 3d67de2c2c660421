package tech.daldenex.bridge.core.updates

/**
 * Флаг «снято с канала» поверх прежнего значения.
 *
 * `null` — вердикта нет, прежнее значение сохраняется. `true` — флаг берёт значение
 * `newerAvailable`. `false` — флаг сбрасывается в `null`.
 */
object WithdrawnFlag {
    fun update(old: Boolean?, verdict: Boolean?, newerAvailable: Boolean): Boolean? =
        when (verdict) {
            true -> newerAvailable
            false -> null
            null -> old
        }
}
