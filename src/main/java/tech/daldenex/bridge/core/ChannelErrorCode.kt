package tech.daldenex.bridge.core

/**
 * The stable wire error-code vocabulary as named constants — one source of truth for the call
 * sites, so a typo in a bare literal can't drift one site off the shared strings.
 */
object ChannelErrorCode {
    /**
     * These values are the strings on the wire, so changing one breaks every peer that matches the
     * old text.
     */
    const val E_JSON: String = "E_JSON"
    const val E_TYPE: String = "E_TYPE"
    const val E_ARGS: String = "E_ARGS"
    const val E_TOOLONG: String = "E_TOOLONG"
    const val E_FULL: String = "E_FULL"
    const val E_RUNNING: String = "E_RUNNING"
    const val E_UNSUPPORTED: String = "E_UNSUPPORTED"
    const val E_BUSY: String = "E_BUSY"
    const val E_RAW_DISABLED: String = "E_RAW_DISABLED"
    const val E_NOT_FOUND: String = "E_NOT_FOUND"
    const val E_PROTO: String = "E_PROTO"
    const val E_NO_LINK: String = "E_NO_LINK"
    const val E_AUTH: String = "E_AUTH"
}
