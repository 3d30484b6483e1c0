/*
 * Keeps the session token, role and user id as string values in one preferences DataStore. Each
 * value can be read back as a flow that emits again whenever the store changes, and the token and
 * user id can also be read once as the current value through suspend calls. Every write goes
 * through edit, which applies the change as one transaction.
 */
package com.garteren.onroad.utils

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Extensión de Context para obtener la instancia del DataStore
val Context.dataStore by preferencesDataStore(name = "settings_prefs")

class DataStoreManager(private val context: Context) {

    companion object {
        // Definición de las "llaves" para guardar la información
        private val TOKEN = stringPreferencesKey(Constants.TOKEN_KEY)
        private val ROLE = stringPreferencesKey(Constants.USER_ROLE_KEY)
        /**
         * The user id is kept as a string and turned back into an Int when read.
         */
        private val USER_ID = stringPreferencesKey(Constants.USER_ID_KEY)
    }

    // --- MANEJO DEL TOKEN ---

    suspend fun saveToken(token: String) {
        context.dataStore.edit { preferences ->
            preferences[TOKEN] = token
        }
    }

    fun getToken(): Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[TOKEN]
    }

    suspend fun getTokenValue(): String? {
        // first() waits for the store's first emission and then stops collecting; the result is
        // null if no token was ever saved.
        return getToken().first()
    }

    // --- MANEJO DEL ROL ---

    suspend fun saveRole(role: String) {
        context.dataStore.edit { preferences ->
            preferences[ROLE] = role
        }
    }

    fun getRole(): Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[ROLE]
    }

    // --- MANEJO DEL ID DE USUARIO ---

    suspend fun saveUserId(userId: Int) {
        context.dataStore.edit { preferences ->
            preferences[USER_ID] = userId.toString()
        }
    }

    // A stored value that is not a valid Int, such as "abc", reads as null instead of throwing.
    fun getUserId(): Flow<Int?> = context.dataStore.data.map { preferences ->
        preferences[USER_ID]?.toIntOrNull()
    }

    suspend fun getUserIdValue(): Int? {
        return getUserId().first()
    }

    // --- LIMPIEZA ---
    suspend fun clearAll() {
        // clear() removes every key in this DataStore, not only the three defined above.
        context.dataStore.edit { preferences ->
            preferences.clear()
        }
    }
}
