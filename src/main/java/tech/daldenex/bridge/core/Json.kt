/*
 * Typed accessors read fields out of a parsed JsonValue.Obj by key, and jsonObj builds such an
 * object through JsonObjectBuilder. The required accessors str, long, double, bool and intList
 * throw JsonMissingFieldException when the key is absent. The OrNull variants return Kotlin null
 * both for an absent key and for JSON null. A present value of the wrong shape throws
 * JsonTypeException. Integer-versus-decimal checks depend on which of Num's asLong and asDouble is
 * non-null.
 */
package tech.daldenex.bridge.core

// Required-field accessors throw a typed `JsonException` when a field is missing or has the wrong type.
fun JsonValue.Obj.str(key: String): String =
    when (val value = fields[key]) {
        // Only an absent key counts as missing here; an explicit JSON null falls to the else
        // branch and throws JsonTypeException instead.
        null -> throw JsonMissingFieldException("missing required field \"$key\"")
        is JsonValue.Str -> value.value
        else -> throw JsonTypeException("field \"$key\" must be a string")
    }

// Null when absent or JSON null; any other non-string value is a type error.
fun JsonValue.Obj.strOrNull(key: String): String? = when (val value = fields[key]) {
    null -> null
    is JsonValue.Null -> null
    is JsonValue.Str -> value.value
    else -> throw JsonTypeException("field \"$key\" must be a string or null")
}

fun JsonValue.Obj.long(key: String): Long =
    when (val value = fields[key]) {
        // A Num whose asLong is null, such as 1.5, is rejected rather than truncated to 1.
        null -> throw JsonMissingFieldException("missing required field \"$key\"")
        is JsonValue.Num -> value.asLong
            ?: throw JsonTypeException("field \"$key\" must be an integer, not a decimal")
        else -> throw JsonTypeException("field \"$key\" must be a number")
    }

// An integer JSON literal is widened to a double.
fun JsonValue.Obj.double(key: String): Double =
    when (val value = fields[key]) {
        null -> throw JsonMissingFieldException("missing required field \"$key\"")
        is JsonValue.Num -> value.asDouble ?: value.asLong?.toDouble()
            ?: throw JsonTypeException("field \"$key\" must be a number")
        else -> throw JsonTypeException("field \"$key\" must be a number")
    }

// Null when absent or JSON null; an integer JSON literal is widened to a double.
fun JsonValue.Obj.doubleOrNull(key: String): Double? = when (val value = fields[key]) {
    null -> null
    is JsonValue.Null -> null
    is JsonValue.Num -> value.asDouble ?: value.asLong?.toDouble()
    else -> throw JsonTypeException("field \"$key\" must be a number or null")
}

/**
 * A decimal such as 2.5 still throws, so a null result means only an absent key or JSON null.
 */
fun JsonValue.Obj.longOrNull(key: String): Long? = when (val value = fields[key]) {
    null -> null
    is JsonValue.Null -> null
    is JsonValue.Num -> value.asLong
        ?: throw JsonTypeException("field \"$key\" must be an integer, not a decimal")
    else -> throw JsonTypeException("field \"$key\" must be a number or null")
}

fun JsonValue.Obj.boolOrNull(key: String): Boolean? = when (val value = fields[key]) {
    null -> null
    is JsonValue.Null -> null
    is JsonValue.Bool -> value.value
    else -> throw JsonTypeException("field \"$key\" must be a boolean or null")
}

/**
 * The string "true" or the number 1 is not coerced; only a JSON boolean passes.
 */
fun JsonValue.Obj.bool(key: String): Boolean =
    when (val value = fields[key]) {
        null -> throw JsonMissingFieldException("missing required field \"$key\"")
        is JsonValue.Bool -> value.value
        else -> throw JsonTypeException("field \"$key\" must be a boolean")
    }

fun JsonValue.Obj.objOrNull(key: String): JsonValue.Obj? = when (val value = fields[key]) {
    null -> null
    is JsonValue.Null -> null
    is JsonValue.Obj -> value
    else -> throw JsonTypeException("field \"$key\" must be an object or null")
}

// Every item must be an integer literal that fits in an Int.
fun JsonValue.Obj.intList(key: String): List<Int> {
    // Unlike the OrNull variants, an explicit JSON null is not treated as absent; it is a type
    // error.
    val array = when (val value = fields[key]) {
        null -> throw JsonMissingFieldException("missing required field \"$key\"")
        is JsonValue.Arr -> value
        else -> throw JsonTypeException("field \"$key\" must be an array")
    }
    return array.items.map { item ->
        val number = item as? JsonValue.Num
            ?: throw JsonTypeException("field \"$key\" must be an array of integers")
        // A decimal item such as 3.5 is rejected here, before any range check.
        val longValue = number.asLong
            ?: throw JsonTypeException("field \"$key\" must be an array of integers")
        // The range is checked on the Long before narrowing because toInt wraps silently:
        // 2147483648 would become -2147483648.
        if (longValue < Int.MIN_VALUE || longValue > Int.MAX_VALUE) {
            throw JsonTypeException("field \"$key\" has an integer out of Int range")
        }
        longValue.toInt()
    }
}

/**
 * One non-object item, as in [{}, 1], fails the whole list rather than being skipped.
 */
fun JsonValue.Obj.objListOrNull(key: String): List<JsonValue.Obj>? = when (val value = fields[key]) {
    null -> null
    is JsonValue.Null -> null
    is JsonValue.Arr -> value.items.map { item ->
        item as? JsonValue.Obj
            ?: throw JsonTypeException("field \"$key\" must be an array of objects")
    }
    else -> throw JsonTypeException("field \"$key\" must be an array")
}

/**
 * Absent and JSON null are excluded first, so intList then applies the same element and range
 * rules.
 */
fun JsonValue.Obj.intListOrNull(key: String): List<Int>? =
    if (fields[key] == null || fields[key] is JsonValue.Null) {
        null
    } else {
        intList(key)
    }

/**
 * Every item is cast first, and the values are unwrapped in a second pass; any non-boolean aborts
 * before the unwrap.
 */
fun JsonValue.Obj.boolListOrNull(key: String): List<Boolean>? = when (val value = fields[key]) {
    null -> null
    is JsonValue.Null -> null
    is JsonValue.Arr -> value.items.map { item ->
        item as? JsonValue.Bool
            ?: throw JsonTypeException("field \"$key\" must be an array of booleans")
    }.map { it.value }
    else -> throw JsonTypeException("field \"$key\" must be an array")
}

// Null when absent or JSON null; every item must be a string.
fun JsonValue.Obj.strListOrNull(key: String): List<String>? = when (val value = fields[key]) {
    null -> null
    is JsonValue.Null -> null
    is JsonValue.Arr -> value.items.map { item ->
        (item as? JsonValue.Str)?.value
            ?: throw JsonTypeException("field \"$key\" must be an array of strings")
    }
    else -> throw JsonTypeException("field \"$key\" must be an array")
}

/**
 * Runs the block on a fresh builder and returns the built object; a later put to the same key
 * overwrites an earlier one.
 */
fun jsonObj(block: JsonObjectBuilder.() -> Unit): JsonValue.Obj =
    JsonObjectBuilder().apply(block).build()
