package tech.daldenex.bridge.core.updates

/**
 * Разбор поля «IP учителя». Учитель может ввести адрес со схемой, путём или сразу с портом
 * `:58080`. Возвращает очищенный host либо null, если вход — не адрес.
 */
object TeacherHostInput {

    private val SCHEME = Regex("^https?://", RegexOption.IGNORE_CASE)
    private const val RELAY_PORT_SUFFIX = ":58080"
    private val HOST_NAME = Regex("^[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?$")
    private val IPV6 = Regex("^[0-9A-Fa-f:.]+$")
    private const val MIN_IPV6_COLONS = 2
    private const val IPV4_OCTETS = 4
    private const val MAX_OCTET = 255
    private const val MAX_OCTET_DIGITS = 3

    fun clean(raw: String): String? {
        val s = raw.trim()
            .replace(SCHEME, "")             // http:// | https://
            .substringBefore('/')            // путь
            .removeSuffix(RELAY_PORT_SUFFIX) // host:58080 → host
        // A bracketed IPv6 such as "[::1]:58080" becomes "::1".
        val host = if (s.startsWith("[") && s.endsWith("]")) s.substring(1, s.length - 1) else s
        return host.takeIf { it.isIpv4() || it.isIpv6() || it.isHostName() }
    }

    // Четыре десятичных октета 0..255.
    private fun String.isIpv4(): Boolean {
        val parts = split('.')
        return parts.size == IPV4_OCTETS && parts.all {
            it.isNotEmpty() && it.length <= MAX_OCTET_DIGITS &&
                it.all(Char::isDigit) && it.toInt() <= MAX_OCTET
        }
    }

    private fun String.isIpv6(): Boolean = count { it == ':' } >= MIN_IPV6_COLONS && matches(IPV6)

    private fun String.isHostName(): Boolean = !contains(':') && any(Char::isLetter) && matches(HOST_NAME)
}
