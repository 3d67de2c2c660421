/*
 * Ranks version strings by semantic-version precedence. parse splits a string into its numeric
 * core and dot-separated pre-release identifiers. compare orders two parsed versions, and isNewer
 * turns that order into a strict greater-than check.
 */
package tech.daldenex.bridge.core.updates

/**
 * Чистое сравнение semver для обновлений: какая из версий новее.
 */
object Semver {
    /**
     * Build metadata after + is matched but not captured, so it never affects ordering: 1.2.3+a
     * and 1.2.3+b compare equal.
     */
    private val PATTERN = Regex("""^(\d+)\.(\d+)\.(\d+)(?:-([0-9A-Za-z.-]+))?(?:\+[0-9A-Za-z.-]+)?$""")

    fun parse(version: String): ParsedVersion {
        // Input that does not match, such as 1.2 or v1.2.3, throws UpdateRejected instead of
        // returning a default.
        val m = PATTERN.find(version.trim())
            ?: throw UpdateRejected("не разбирается как версия: $version")
        return ParsedVersion(
            major = m.groupValues[1].toInt(),
            minor = m.groupValues[2].toInt(),
            patch = m.groupValues[3].toInt(),
            pre = m.groupValues[4].takeIf { it.isNotEmpty() }?.split(".") ?: emptyList(),
        )
    }

    /** @return <0 если [a] старше [b]; 0 если равны; >0 если [a] новее. */
    fun compare(a: String, b: String): Int {
        val va = parse(a)
        val vb = parse(b)
        if (va.major != vb.major) return if (va.major < vb.major) -1 else 1
        if (va.minor != vb.minor) return if (va.minor < vb.minor) -1 else 1
        if (va.patch != vb.patch) return if (va.patch < vb.patch) -1 else 1
        if (va.pre.isEmpty() && vb.pre.isEmpty()) return 0
        if (va.pre.isEmpty()) return 1     // релиз новее любого pre-release
        if (vb.pre.isEmpty()) return -1
        // Identifiers are compared in pairs, and the side that runs out first is older, so alpha.1
        // against alpha.1.2 returns -1.
        for (i in 0 until maxOf(va.pre.size, vb.pre.size)) {
            val ai = va.pre.getOrNull(i) ?: return -1   // [fleet,5] старше [fleet,5,1]
            val bi = vb.pre.getOrNull(i) ?: return 1
            if (ai == bi) continue
            val an = ai.all { it.isDigit() }
            val bn = bi.all { it.isDigit() }
            return when {
                an && bn -> if (ai.toLong() < bi.toLong()) -1 else 1
                an != bn -> if (an) -1 else 1           // число ниже alnum
                else -> if (ai.compareTo(bi) < 0) -1 else 1
            }
        }
        return 0
    }

    /** Строго новее установленной? */
    fun isNewer(candidate: String, installed: String): Boolean = compare(candidate, installed) > 0
}
