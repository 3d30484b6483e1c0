package com.garteren.onroad.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.garteren.onroad.data.models.Country
import com.garteren.onroad.data.models.CurrencyInfo
import java.lang.reflect.Type

class CountryAdapter : JsonDeserializer<Country> {
    /**
     * Returns null instead of throwing for JSON null, arrays or malformed objects, so the country
     * field stays empty.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Country? {
        if (json.isJsonNull) return null

        return try {
            // A bare string becomes a Country with id 0 and only a name.
            if (json.isJsonPrimitive) {
                // SI VIENE SOLO EL STRING: { "country": "Guatemala" }
                Country(id = 0, name = json.asString)
            } else if (json.isJsonObject) {
                // SI VIENE EL OBJETO COMPLETO: { "country": { "id": 1, "name": "..." } }
                val obj = json.asJsonObject

                // Usamos 'get' y verificamos nulidad para evitar que la app se cierre
                val idValue = obj.get("id")?.asInt ?: 0
                // A missing id or name falls back to 0 or an empty string, not null.
                val nameValue = obj.get("name")?.asString ?: ""

                Country(
                    id = idValue,
                    name = nameValue,
                    code = obj.get("code")?.asString,
                    timeZone = obj.get("time_zone")?.asString,
                    currency = try {
                        // A bad currency block drops only the currency and keeps the rest of the
                        // country.
                        context.deserialize(obj.get("currency"), CurrencyInfo::class.java)
                    } catch (e: Exception) { null }
                )
            } else {
                null
            }
        } catch (e: Exception) {
            // Si algo inesperado pasa, retornamos nulo pero la app NO se cerrará
            null
        }
    }
}
