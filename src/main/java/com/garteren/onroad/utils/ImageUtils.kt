/*
 * Turns an image path from the backend, which may be null, relative or absolute, into a full URL
 * and logs the input and the result.
 */
package com.garteren.onroad.utils

import android.util.Log

object ImageUtils {

    /**
     * Convierte una URL relativa en una URL absoluta.
     */
    fun formatImageUrl(url: String?): String {

        Log.d("ONROAD_IMAGE", "formatImageUrl input: '$url'")
        if (url.isNullOrEmpty()) {
            // Imagen por defecto cuando no hay URL
            return "https://onroad.example/images/default-avatar.png"
        }

        val BASE_URL = "https://onroad.example/"

        var correctedUrl = url

        // This also rewrites absolute URLs, and it replaces every match: "/storage/a.png" becomes
        // "/api/storage/a.png".
        if (correctedUrl.contains("/storage/")) {
            correctedUrl = correctedUrl.replace("/storage/", "/api/storage/")
            Log.d("ONROAD_IMAGE", "formatImageUrl cPanel fixed: $correctedUrl")
        }

        // Any string that starts with "http", including "https", is returned as it is.
        return if (correctedUrl.startsWith("http")) {
            Log.d("ONROAD_IMAGE", "formatImageUrl output (final): $correctedUrl")
            correctedUrl
        } else {
            val formatted = "$BASE_URL${correctedUrl.removePrefix("/")}"
            Log.d("ONROAD_IMAGE", "formatImageUrl output (formatted): $formatted")
            formatted
        }
    }
}
