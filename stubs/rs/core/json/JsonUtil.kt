// Stand-in for the engine's JSON helpers: values put into and read from kotlinx.serialization
// JSON maps by key.
package rs.core.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonPrimitive

object JsonUtil {
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        map[key] = JsonPrimitive(value)
    }

    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String) {
        map[key] = JsonPrimitive(value)
    }

    fun getFloat(json: JsonObject, key: String): Float = json.getValue(key).jsonPrimitive.float

    fun getString(json: JsonObject, key: String): String = json.getValue(key).jsonPrimitive.content
}
