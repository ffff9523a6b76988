// Stand-in for a TestRail server (not the real TestRail product): the in-memory data of the
// TestRail API v2 stand-in, loaded from a JSON file, and small JSON helpers (kotlinx JsonElement API).
package testrail.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import java.nio.file.Files
import java.nio.file.Path

/** An API error, answered with HTTP [status] and the body `{"error": message}`. */
internal class ApiError(val status: Int, message: String) : Exception(message)

internal fun invalid(field: String, what: String): Nothing = throw ApiError(400, "Field :$field is not a valid $what.")
internal fun required(field: String): Nothing = throw ApiError(400, "Field :$field is a required field.")

private fun JsonObject.value(key: String): JsonElement? = this[key]?.takeUnless { it is JsonNull }

internal fun JsonObject.int(key: String): Int? = value(key)?.let { (it as? JsonPrimitive)?.intOrNull ?: invalid(key, "integer") }
internal fun JsonObject.long(key: String): Long? = value(key)?.let { (it as? JsonPrimitive)?.longOrNull ?: invalid(key, "integer") }
internal fun JsonObject.str(key: String): String? = value(key)?.let { (it as? JsonPrimitive)?.content ?: invalid(key, "string") }
internal fun JsonObject.bool(key: String): Boolean? = value(key)?.let {
    val p = it as? JsonPrimitive ?: invalid(key, "boolean")
    p.booleanOrNull ?: p.intOrNull?.let { n -> n != 0 } ?: invalid(key, "boolean")
}

/** An int list sent as a JSON array or as a CSV string. */
internal fun JsonObject.ints(key: String): List<Int>? = when (val v = value(key)) {
    null -> null
    is JsonArray -> v.map { (it as? JsonPrimitive)?.intOrNull ?: invalid(key, "list of IDs") }
    is JsonPrimitive -> v.content.split(',').filter { it.isNotBlank() }.map { it.trim().toIntOrNull() ?: invalid(key, "list of IDs") }
    else -> invalid(key, "list of IDs")
}

internal val JsonObject.id: Int get() = int("id") ?: error("object without id: $this")

internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::json))
    else -> error("not JSON: $v")
}

internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(linkedMapOf(*pairs).mapValues { json(it.value) })
internal fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + pairs.map { it.first to json(it.second) })

/**
 * The tables of the data file (`users`, `projects`, `runs`, ...), each a list of JSON objects with an int `id`.
 * Top-level keys starting with `_` are comments.
 */
internal class TestRailData(file: Path) {
    private val tables = LinkedHashMap<String, MutableList<JsonObject>>()

    init {
        val root = Json.parseToJsonElement(Files.readString(file)) as? JsonObject ?: error("$file: not a JSON object")
        for ((name, list) in root) if (!name.startsWith("_")) {
            tables[name] = ((list as? JsonArray) ?: error("$file: $name is not an array"))
                .map { it as? JsonObject ?: error("$file: $name holds a non-object") }.toMutableList()
        }
    }

    operator fun get(table: String): MutableList<JsonObject> = tables.getOrPut(table) { mutableListOf() }
    fun byId(table: String, id: Int?): JsonObject? = id?.let { this[table].firstOrNull { o -> o.int("id") == it } }
    fun nextId(table: String): Int = (this[table].maxOfOrNull { it.id } ?: 0) + 1
    fun replace(table: String, updated: JsonObject) {
        val list = this[table]
        list[list.indexOfFirst { it.id == updated.id }] = updated
    }

    /** Runs [block]; if it throws, every table is put back as it was (a failed write stores nothing). */
    fun <T> transaction(block: () -> T): T {
        val copy = tables.mapValues { it.value.toList() }
        try {
            return block()
        } catch (e: Throwable) {
            copy.forEach { (name, list) -> tables[name] = list.toMutableList() }
            throw e
        }
    }
}
