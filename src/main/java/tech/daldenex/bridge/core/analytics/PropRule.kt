package tech.daldenex.bridge.core.analytics

/**
 * Правила для прогона свойства через `PropSanitizer`.
 *
 * - `Flag` — свойство-флаг.
 * - `Choice` — значение из набора `values`, с необязательным `fallback`.
 * - `Count` — числовой счётчик.
 * - `Pattern` — свойство проверяется регексом.
 */
sealed interface PropRule {
    data object Flag : PropRule
    /**
     * fallback defaults to null, so a Choice built from values alone has no fallback.
     */
    data class Choice(val values: Set<String>, val fallback: String? = null) : PropRule
    data object Count : PropRule
    data class Pattern(val pattern: Regex) : PropRule
}
