/*
 * Gson adapter that reads booleans leniently from booleans, numbers or strings and writes them as
 * 1 or 0.
 */
package com.garteren.onroad.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class BooleanAdapter : JsonDeserializer<Boolean>, JsonSerializer<Boolean> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Boolean {
        // Arrays, objects and any exception yield false rather than throwing.
        return try {
            if (json.isJsonPrimitive) {
                val primitive = json.asJsonPrimitive
                when {
                    primitive.isBoolean -> primitive.asBoolean
                    // Only a value equal to 1 is true, so 0 and 2 both read as false.
                    primitive.isNumber -> primitive.asInt == 1
                    // The comparison is exact and case-sensitive, so "TRUE" or " 1" read as false.
                    primitive.isString -> primitive.asString == "true" || primitive.asString == "1"
                    else -> false
                }
            } else false
        } catch (e: Exception) { false }
    }

    // Se serializa como número: 1 para true, 0 para false
    override fun serialize(src: Boolean, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonPrimitive(if (src) 1 else 0)
    }
}
