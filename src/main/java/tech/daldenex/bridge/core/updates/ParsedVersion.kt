package tech.daldenex.bridge.core.updates

/** Разобранная версия: major.minor.patch и части предрелиза. */
data class ParsedVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val pre: List<String>,
)
