/*
 * Runs one Retrofit call and folds every outcome into a UiState, so the repositories that extend
 * this class share one error-handling path. A 2xx response with a body becomes Success, and a
 * non-2xx response becomes Error with the server's message and status code. A network or other
 * exception becomes Error without a code.
 */
package com.garteren.onroad.data.repository

import android.util.Log
import com.google.gson.JsonParser
import com.garteren.onroad.utils.UiState
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.Response

abstract class BaseRepository {

    suspend fun <T> safeApiCall(
        apiCall: suspend () -> Response<T>
    ): UiState<T> {
        return try {
            val response = apiCall()

            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    UiState.Success(body)

                } else {
                    // A 2xx reply with no body, such as a 204, is still reported as an error, and
                    // it carries no status code.
                    UiState.Error("Respuesta vacía del servidor")
                }
            } else {
                // Prefer the server's "message" field, fall back to the status code
                val errorMessage = try {
                    // Any parse failure lands in the catch, such as an HTML or empty error body or
                    // a non-string message. For example, a 404 with {"message":"X"} gives
                    // Error("X", 404), while an HTML 404 gives "Error del servidor: 404".
                    val errorJson =
                        JsonParser.parseString(response.errorBody()?.string()).asJsonObject

                    errorJson["message"]?.asString ?: "Error del servidor: ${response.code()}"
                } catch (_: Exception) {
                    "Error del servidor: ${response.code()}"
                }
                UiState.Error(
                    message = errorMessage,
                    code = response.code()
                )
            }
        } catch (_: IOException) {
            UiState.Error("Sin conexión a internet")
        } catch (e: Exception) {

            // Cancellation is rethrown so that the coroutine still stops instead of being reported
            // as an error state.
            if (e is CancellationException) throw e
            Log.e("ONROAD_DEBUG", "BaseRepository Exception: ${e.message}", e)
            UiState.Error("Ocurrió un error inesperado: ${e.message}")
        }
    }
}
