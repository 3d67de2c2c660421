package tech.daldenex.bridge.core

/** Protocol version, device, app, link and capabilities announced in a hello. */
data class HelloInfo(
    val proto: Long,
    val device: String,
    val app: String,
    val link: String,
    val caps: List<String> = emptyList(),
)
