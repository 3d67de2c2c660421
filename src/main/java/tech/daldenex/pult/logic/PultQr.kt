package tech.daldenex.pult.logic

import java.net.URLDecoder

const val PULT_ROBOT_NAME_MAX_LENGTH = 40

private val PULT_URI_REGEX = Regex("^rubrick://pult\\?(.*)$")

/**
 * Exactly ten characters from capital letters and digits 2–9; manual entry is uppercased before
 * matching, QR tokens are not.
 */
val PULT_TOKEN_PATTERN = Regex("^[A-Z2-9]{10}$")

fun parsePultQr(content: String): PultQrResult {
    val match = PULT_URI_REGEX.matchEntire(content.trim()) ?: return PultQrResult.NotAPultQr
    val query = match.groupValues[1]
    val params = HashMap<String, String>()
    for (chunk in query.split('&')) {
        if (chunk.isEmpty()) continue
        val eq = chunk.indexOf('=')
        if (eq < 0) continue
        val key = chunk.substring(0, eq)
        val rawValue = chunk.substring(eq + 1)
        // A malformed percent escape makes decode throw, and then the whole link is rejected, not
        // just that parameter.
        val decoded = runCatching { URLDecoder.decode(rawValue, "UTF-8") }
            .getOrElse { return PultQrResult.NotAPultQr }
        params[key] = decoded
    }
    val version = params["v"]
    val name = params["name"]
    val token = params["t"]
    // The version must be exactly "1", and later duplicate keys have already overwritten earlier
    // ones.
    if (version != "1" || name.isNullOrEmpty() || token.isNullOrEmpty()) {
        return PultQrResult.NotAPultQr
    }
    return validatePultFields(name, token)
}

fun parseManualPultCode(robotName: String, token: String): PultQrResult =
    validatePultFields(robotName.trim(), token.trim().uppercase())

private fun validatePultFields(robotName: String, token: String): PultQrResult {
    if (robotName.isEmpty() || robotName.length > PULT_ROBOT_NAME_MAX_LENGTH) {
        return PultQrResult.NotAPultQr
    }
    if (!PULT_TOKEN_PATTERN.matches(token)) {
        return PultQrResult.NotAPultQr
    }
    return PultQrResult.Parsed(robotName, token)
}
