package tech.daldenex.bridge.core.analytics

/** Resultado de validar las propiedades opcionales de un evento. */
sealed interface FilterResult {
    /** Props aceptadas. */
    data class Accepted(val props: Map<String, Any>) : FilterResult

    /** Motivo legible del rechazo. */
    data class Rejected(val why: String) : FilterResult
}
