/*
 * Maps a manifest platform string to a Platform by exact match, else null.
 */
package tech.daldenex.bridge.core.updates

enum class Platform(
    val wire: String,
) {
    WIN("win"),
    MAC("mac"),
    ANDROID("android"),
    ;

    companion object {
        fun of(wire: String): Platform? = entries.firstOrNull { it.wire == wire }
    }
}
