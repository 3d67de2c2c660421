package tech.daldenex.bridge.android

/**
 * Fields from the board `hello` reply.
 */
data class HelloInfo(
    val proto: Long,
    val device: String,
    val app: String,
    val link: String,
    val caps: List<String> = emptyList(),
)
