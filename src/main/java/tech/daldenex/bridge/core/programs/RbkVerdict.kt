package tech.daldenex.bridge.core.programs

import tech.daldenex.bridge.core.JsonValue

/**
 * Ответ робота на `file.verify`: `ok:true` + `sendable` + `apiVersion`, либо `ok:false` + `error`.
 * [raw] — исходный JSON-объект вердикта, если он есть.
 */
data class RbkVerdict(
    val ok: Boolean,
    val format: Int? = null,
    val mode: String? = null,
    val sendable: Boolean = false,
    val programId: String? = null,
    val title: String? = null,
    val lessonTitle: String? = null,
    val apiVersion: Int? = null,
    val error: String? = null,
    val raw: JsonValue.Obj? = null,
)
