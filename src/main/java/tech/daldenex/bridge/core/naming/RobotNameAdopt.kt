package tech.daldenex.bridge.core.naming

import kotlin.text.Regex

/**
 * Чистое решение «брать ли имя, которое носит адаптер».
 * Принимаем только сгенерированный формат `DALDENEX-XXXX`.
 */
object RobotNameAdopt {

    /** сгенерированное `DALDENEX-XXXX`, 4 знака из A–Z и 0–9. */
    private val GENERATED = Regex("^RUBRICK-[A-Z0-9]{4}$")

    /**
     * Принять ли имя адаптера как имя робота. Принимаем **только** сгенерированное
     * `DALDENEX-XXXX` (обрезав пробелы по краям); пустое/пользовательское/чужое не берём.
     */
    fun fromAdapter(adapterName: String?): String? =
        adapterName?.trim()?.takeIf { GENERATED.matches(it) }
}
