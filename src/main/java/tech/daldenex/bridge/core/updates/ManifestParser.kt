/*
 * Turns update-manifest text into an UpdateManifest and reports every problem as UpdateRejected.
 * The text overload decodes JSON and requires an object root, then hands it to the object
 * overload, which checks each field; callers holding an already-decoded object can call that
 * overload directly.
 */
package tech.daldenex.bridge.core.updates

import tech.daldenex.bridge.core.Json
import tech.daldenex.bridge.core.JsonException
import tech.daldenex.bridge.core.JsonValue
import tech.daldenex.bridge.core.str
import tech.daldenex.bridge.core.strOrNull

/**
 * Разбирает манифест обновления в [UpdateManifest].
 *
 * Любой негодный манифест отклоняется с [UpdateRejected], текст которого объясняет причину.
 */
internal object ManifestParser {
    fun parse(text: String): UpdateManifest {
        val root =
            try {
                Json.decode(text)
            } catch (e: JsonException) {
                // JSON syntax errors become rejections that keep the decoder's message as the
                // cause.
                throw UpdateRejected("манифест не разбирается как JSON: ${e.message}")
            }
        return parse(root as? JsonValue.Obj ?: throw UpdateRejected("манифест не объект"))
    }

    /**
     * kind, platform and arch go through str with a 16-character cap, so an empty or longer value
     * fails there; a valid-length but unknown value is read once more only to quote it. A missing
     * channel string defaults to stable. sizeBytes is tried before size_bytes and may be a number
     * or numeric string, e.g. "1024" gives 1024, while -5 is rejected.
     */
    fun parse(obj: JsonValue.Obj): UpdateManifest =
        UpdateManifest(
            kind = Kind.of(str(obj, "kind", max = 16)) ?: throw UpdateRejected("манифест: неизвестное приложение «${str(obj, "kind", 16)}»"),
            platform = Platform.of(str(obj, "platform", max = 16)) ?: throw UpdateRejected("манифест: неизвестная платформа «${str(obj, "platform", 16)}»"),
            arch = Arch.of(str(obj, "arch", max = 16)) ?: throw UpdateRejected("манифест: неизвестная архитектура «${str(obj, "arch", 16)}»"),
            channel = Channel.of(obj.strOrNull("channel") ?: Channel.STABLE.wire) ?: throw UpdateRejected("манифест: неизвестный канал"),
            sha256 = str(obj, "sha256", max = 64).takeIf { it.matches(SHA256_HEX) } ?: throw UpdateRejected("манифест: sha256 не похож на sha256"),
            sizeBytes = (longField(obj, "sizeBytes") ?: longField(obj, "size_bytes") ?: throw UpdateRejected("манифест: негодный размер")).takeIf { it >= 0 } ?: throw UpdateRejected("манифест: негодный размер"),
            version = str(obj, "version", max = 32),
            url = obj.strOrNull("url"),
            signature = str(obj, "signature", max = 512),
            offlineUrl = obj.strOrNull("offlineUrl") ?: obj.strOrNull("offline_url"),
            notes = obj.strOrNull("notes").orEmpty(),
        )

    /** Обязательное непустое строковое поле длиной не больше [max]. */
    private fun str(
        obj: JsonValue.Obj,
        key: String,
        max: Int = 4096,
    ): String =
        try {
            // With max 64, a 65-character sha256 stops here, before the regex.
            obj.str(key).takeIf { it.isNotEmpty() && it.length <= max } ?: throw UpdateRejected("манифест: поле «$key» отсутствует или негодно")
        } catch (e: JsonException) {
            throw UpdateRejected("манифест: поле «$key» отсутствует или негодно")
        }

    /** Число принимается и как [JsonValue.Num], и как строка. */
    private fun longField(
        obj: JsonValue.Obj,
        key: String,
    ): Long? =
        when (val v = obj.fields[key]) {
            is JsonValue.Num -> v.asLong ?: v.asDouble?.toLong()
            is JsonValue.Str -> v.value.toLongOrNull()
            else -> null
        }

    /**
     * Exactly 64 lowercase hex digits; uppercase hex is rejected.
     */
    private val SHA256_HEX = Regex("^[0-9a-f]{64}$")
}
