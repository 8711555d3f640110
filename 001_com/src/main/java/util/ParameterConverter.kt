package util

import org.json.simple.parser.JSONParser

/**
 * Turns the loosely typed values that reach the SDK (maps and lists from the bridge's JSON, or JSON
 * text) into typed maps and lists. Null, or a value of another kind, gives an empty one.
 */
object ParameterConverter {

    @JvmStatic
    fun toObjectMap(value: Any?): MutableMap<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        when (val source = parse(value)) {
            is Map<*, *> -> source.forEach { (k, v) -> if (k != null) result[k.toString()] = v }
        }
        return result
    }

    /** Null values are left out; every other value becomes its string form. */
    @JvmStatic
    fun toStringMap(value: Any?): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        toObjectMap(value).forEach { (k, v) -> if (v != null) result[k] = v.toString() }
        return result
    }

    @JvmStatic
    fun toStringList(value: Any?): List<String> = when (val source = parse(value)) {
        is Collection<*> -> source.filterNotNull().map { it.toString() }
        is Array<*> -> source.filterNotNull().map { it.toString() }
        else -> emptyList()
    }

    private fun parse(value: Any?): Any? =
        if (value is String) runCatching { JSONParser().parse(value) }.getOrNull() else value
}
