package com.garteren.onroad.utils

object Constants {
    /**
     * Relative API paths are resolved against this URL, so it must keep its trailing slash.
     */
    const val BASE_URL = "https://app-server.example/api/"
    const val IMAGE_BASE_URL = "https://app-server.example/"

    // Configuración de almacenamiento
    const val TOKEN_KEY = "sanctum_token" // La clave principal
    /**
     * Storage keys. Changing one loses the value saved under the old key.
     */
    const val USER_ROLE_KEY = "user_role"
    const val USER_ID_KEY = "user_id"

    // Configuración de polling
    const val POLLING_INTERVAL_MS = 25000L // Polling cada 25 segundos
}
