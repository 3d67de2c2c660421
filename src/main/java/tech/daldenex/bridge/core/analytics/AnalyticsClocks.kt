package tech.daldenex.bridge.core.analytics

/**
 * Два разных времени — нельзя валить в одно.
 *
 * - [wallMs]: стенное время эпохи (мс), метка времени событий.
 * - [elapsedMs]: монотонный аптайм (мс), только для интервалов между событиями.
 */
class AnalyticsClocks(
    val wallMs: () -> Long,
    val elapsedMs: () -> Long,
)
