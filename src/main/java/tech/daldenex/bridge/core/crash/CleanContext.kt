package tech.daldenex.bridge.core.crash

/**
 * Die Namen und Werte, die der Filter kennen muss, um sie aus Berichten zu entfernen.
 */
data class CleanContext(
    val robotName: String? = null,
    val robotMac: String? = null,
    val deviceNames: List<String> = emptyList(),
    val homeDir: String? = null,
)
