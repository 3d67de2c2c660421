package tech.daldenex.bridge.core.analytics

/**
 * Транспорт и базовый адрес сервера аналитики.
 */
class AnalyticsNetwork(
    val transport: AnalyticsTransport,
    val baseUrl: () -> String,
)
