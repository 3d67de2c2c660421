/*
 * Collects fields into an insertion-ordered map and wraps the map as a JsonValue.Obj; it is the
 * writing counterpart to the accessors in Json.kt. The Int and Long overloads set only the long
 * part of Num, and the Double overload sets only the double part. long() and double() therefore
 * read each value back through their matching branch. Putting a key a second time replaces its
 * value but keeps the key's original position.
 */
package tech.daldenex.bridge.core

class JsonObjectBuilder {
    private val fields = LinkedHashMap<String, JsonValue>()

    fun put(key: String, value: String) {
        fields[key] = JsonValue.Str(value)
    }

    fun put(key: String, value: Long) {
        fields[key] = JsonValue.Num(value, null)
    }

    fun put(key: String, value: Int) {
        fields[key] = JsonValue.Num(value.toLong(), null)
    }

    fun put(key: String, value: Double) {
        fields[key] = JsonValue.Num(null, value)
    }

    fun put(key: String, value: Boolean) {
        fields[key] = JsonValue.Bool(value)
    }

    fun put(key: String, value: JsonValue) {
        fields[key] = value
    }

    fun putNull(key: String) {
        fields[key] = JsonValue.Null
    }

    fun putNullable(key: String, value: String?) {
        fields[key] = if (value != null) JsonValue.Str(value) else JsonValue.Null
    }

    fun putNullable(key: String, value: Long?) {
        fields[key] = if (value != null) JsonValue.Num(value, null) else JsonValue.Null
    }

    /**
     * Each Int is widened to Long, so intList can read the array back.
     */
    fun putIntArray(key: String, values: IntArray) {
        fields[key] = JsonValue.Arr(values.map { JsonValue.Num(it.toLong(), null) })
    }

    fun putStringArray(key: String, values: List<String>) {
        fields[key] = JsonValue.Arr(values.map { JsonValue.Str(it) })
    }

    fun build(): JsonValue.Obj = JsonValue.Obj(fields)
}
