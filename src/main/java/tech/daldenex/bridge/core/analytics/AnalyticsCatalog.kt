package tech.daldenex.bridge.core.analytics

import tech.daldenex.bridge.core.Json
import tech.daldenex.bridge.core.JsonValue
import kotlin.text.Charsets
import kotlin.text.Regex

/**
 * Каталог аналитических событий: какие события известны и какие свойства
 * у каждого из них допустимы. Лишнее отбрасывается, [filter] сам событий
 * не пишет.
 */
object AnalyticsCatalog {

    /** Потолок сериализованных свойств, байт. */
    const val MAX_PROPS_BYTES: Int = 2048

    /** Потолок длины строкового значения свойства. */
    const val MAX_PROP_STRING_CHARS: Int = 128

    /** Потолок длины имени события. */
    const val MAX_NAME_CHARS: Int = 64

    /**
     * Anchored, so the whole name must be lowercase letters, '_' or '.'. The '+' means an empty
     * name never matches.
     */
    private val NAME_PATTERN = Regex("^[a-z_.]+$")

    const val EVENT_APP_STARTED: String = "app.started"
    const val EVENT_APP_CRASHED: String = "app.crashed"
    const val EVENT_MODULE_CONNECTED: String = "module.connected"
    const val EVENT_MODULE_DISCONNECTED: String = "module.disconnected"
    const val EVENT_MODULE_ERROR: String = "module.error"
    const val EVENT_ANALYTICS_DROPPED: String = "analytics.dropped"

    /** Значение `where` в `app.crashed`. */
    const val WHERE_KOTLIN: String = "kotlin"

    /** Конечный набор имён классов ошибок для `error_type` в `app.crashed`. */
    val ERROR_TYPES: Set<String> = setOf(
        "Error", "EvalError", "RangeError", "ReferenceError", "SyntaxError",
        "TypeError", "URIError", "AggregateError",
        "Throwable", "Exception", "RuntimeException", "IllegalStateException",
        "IllegalArgumentException", "NullPointerException", "IndexOutOfBoundsException",
        "ArrayIndexOutOfBoundsException", "ClassCastException", "UnsupportedOperationException",
        "ArithmeticException", "NumberFormatException", "ConcurrentModificationException",
        "NoSuchElementException", "NegativeArraySizeException",
        "SecurityException", "IOException", "OutOfMemoryError", "StackOverflowError", "NotImplementedError",
    )

    /** Причины потерь в `analytics.dropped`. */
    const val REASON_CAP: String = "cap"
    const val REASON_CORRUPT: String = "corrupt"
    const val REASON_REJECTED: String = "rejected"
    /**
     * There is no fallback for "reason" in analytics.dropped, so any other string rejects that
     * event.
     */
    private val DROP_REASONS = setOf(REASON_CAP, REASON_CORRUPT, REASON_REJECTED)

    /** Код прошивки для `module.error`. */
    const val MODULE_CODE_WDT_TRIP: String = "wdt_trip"

    /** Причины ухода модуля в `module.disconnected`. */
    const val DISCONNECT_UNPLUGGED: String = "unplugged"
    /**
     * Used without a fallback, so an unlisted disconnect reason rejects module.disconnected.
     */
    const val DISCONNECT_TIMEOUT: String = "timeout"
    const val DISCONNECT_ERROR: String = "error"

    /** Корзина для значений вне известного списка. */
    const val OTHER: String = "other"

    /**
     * Only lowercase hex is accepted. "1a86:7523" passes; "1A86:7523" fails the Pattern rule and
     * rejects the whole event.
     */
    private val VID_PID = Regex("^[0-9a-f]{4}:[0-9a-f]{4}$")

    /**
     * Keep carries the value to store, which may be the fallback. RejectEvent drops the event.
     * Skip drops only this property.
     */
    private sealed interface ValueCheck {
        data class Keep(val value: Any) : ValueCheck
        data object RejectEvent : ValueCheck
        data object Skip : ValueCheck
    }

    /**
     * Свойства по событиям: только названные имена. Строковое значение сверяется
     * со списком значений; значение вне списка заменяется fallback,
     * либо (без fallback) отбрасывает событие.
     */
    private val EVENTS: Map<String, Map<String, PropRule>> = mapOf(
        EVENT_APP_STARTED to mapOf(
            "first_run" to PropRule.Flag,
        ),
        // Имя класса ошибки.
        EVENT_APP_CRASHED to mapOf(
            "where" to PropRule.Choice(setOf(WHERE_KOTLIN)),
            "error_type" to PropRule.Choice(ERROR_TYPES, OTHER),
        ),
        // Фильтр потерял события — счётчик и причина, больше ничего.
        EVENT_ANALYTICS_DROPPED to mapOf(
            "count" to PropRule.Count,
            "reason" to PropRule.Choice(DROP_REASONS),
        ),
        // Модуль пришёл. Без серийника, только модель USB.
        EVENT_MODULE_CONNECTED to mapOf(
            "usb_vid_pid" to PropRule.Pattern(VID_PID),
        ),
        // Модуль ушёл: только причина.
        EVENT_MODULE_DISCONNECTED to mapOf(
            "reason" to PropRule.Choice(setOf(DISCONNECT_UNPLUGGED, DISCONNECT_TIMEOUT, DISCONNECT_ERROR)),
        ),
        // Код ошибки прошивки; неизвестный — `other`.
        EVENT_MODULE_ERROR to mapOf(
            "code" to PropRule.Choice(setOf(MODULE_CODE_WDT_TRIP, OTHER), OTHER),
        ),
    )

    /** Есть ли событие с таким именем в каталоге. */
    fun isKnownEvent(name: String): Boolean = EVENTS.containsKey(name)

    /**
     * Пропустить событие через каталог.
     * - Событие вне каталога или кривое имя — отказ целиком.
     * - Известное свойство с нативным типом — ложим как есть.
     * - [PropRule.Choice] с fallback и значение вне списка — подставляем fallback, событие живёт.
     * - [PropRule.Choice] без fallback и значение вне списка — отказ целиком.
     * - [PropRule.Pattern] и несовпавшая строка — отказ целиком.
     * - Несовпавший тип или слишком длинная строка — свойство молча убираем.
     * - Превышение потолка байт — отказ целиком.
     * - Неизвестное свойство — молча убираем, остальное живёт.
     */
    fun filter(name: String, props: Map<String, Any>): FilterResult {
        // Length is checked first, so an overlong name never reaches the regex. Both failures give
        // the same "bad name" result.
        if (name.length > MAX_NAME_CHARS || !name.matches(NAME_PATTERN)) {
            return FilterResult.Rejected("bad name")
        }
        // A well-formed name outside EVENTS is still rejected. This is the same map isKnownEvent
        // consults.
        val rules = EVENTS[name] ?: return FilterResult.Rejected("unknown event")

        // Insertion order follows the iteration order of props. That order is the field order in
        // the encoded JSON.
        val clean = LinkedHashMap<String, Any>()
        for ((key, value) in props) {
            // Keys not listed for this event are dropped without affecting the rest.
            val rule = rules[key] ?: continue
            when (val checked = checkValue(rule, value)) {
                is ValueCheck.Keep -> clean[key] = checked.value
                ValueCheck.Skip -> continue
                // A single bad value rejects the whole event, including properties already kept.
                ValueCheck.RejectEvent -> return FilterResult.Rejected("bad value for $key")
            }
        }

        // The limit counts UTF-8 bytes of the encoded JSON, not characters, so a Cyrillic letter
        // counts twice. Going over rejects the event; nothing is trimmed.
        if (Json.encode(toJson(clean)).toByteArray(Charsets.UTF_8).size > MAX_PROPS_BYTES) {
            return FilterResult.Rejected("props over $MAX_PROPS_BYTES bytes")
        }
        return FilterResult.Accepted(clean)
    }

    private fun checkValue(rule: PropRule, value: Any): ValueCheck {
        fun stringCheck(accept: (String) -> ValueCheck): ValueCheck {
            // This runs before the list or pattern check. A non-string or a 129-char value is
            // silently skipped, even under a Choice without fallback, so the event survives.
            if (value !is String || value.length > MAX_PROP_STRING_CHARS) {
                return ValueCheck.Skip
            }
            return accept(value)
        }
        return when (rule) {
            is PropRule.Choice -> stringCheck { v ->
                when {
                    v in rule.values -> ValueCheck.Keep(v)
                    // The fallback replaces the value and the event is kept. For module.error the
                    // fallback is itself in the list.
                    rule.fallback != null -> ValueCheck.Keep(rule.fallback)
                    else -> ValueCheck.RejectEvent
                }
            }
            // Only a real Boolean counts. The string "true" is skipped.
            PropRule.Flag -> when (value) {
                is Boolean -> ValueCheck.Keep(value)
                else -> ValueCheck.Skip
            }
            // Only Int or Long count; Double or Short values are skipped.
            PropRule.Count -> when (value) {
                is Int, is Long -> ValueCheck.Keep(value)
                else -> ValueCheck.Skip
            }
            is PropRule.Pattern -> stringCheck { v ->
                if (rule.pattern.matches(v)) ValueCheck.Keep(v) else ValueCheck.RejectEvent
            }
        }
    }

    /** Свойства в JSON-объект. */
    fun toJson(props: Map<String, Any>): JsonValue.Obj {
        val o = JsonValue.Obj()
        for ((key, value) in props) {
            // Int is widened to Long. Any other type is written via toString().
            o.fields[key] = when (value) {
                is Boolean -> JsonValue.Bool(value)
                is Int -> JsonValue.Num(value.toLong(), null)
                is Long -> JsonValue.Num(value, null)
                else -> JsonValue.Str(value.toString())
            }
        }
        return o
    }

    /**
     * Имя класса исключения в `error_type`: известное отдаём как есть,
     * остальное — `other`.
     */
    fun errorTypeOf(className: String?): String =
        if (className == null || className !in ERROR_TYPES) OTHER else className
}
