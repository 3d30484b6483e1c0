package com.garteren.onroad.data.manager

import android.util.Log
import com.garteren.onroad.utils.DataStoreManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Singleton, so AuthAuthenticator and the UI share one logout event stream and one session flag.
 */
@Singleton
class SessionManager @Inject constructor(
    private val dataStoreManager: DataStoreManager
) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope. Main means the emit and
     * clear run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * With no replay or buffer, emit suspends until every current collector takes the event, and
     * the event is dropped when there are no collectors.
     */
    private val _logoutEvent = MutableSharedFlow<Unit>()
    val logoutEvent: SharedFlow<Unit> = _logoutEvent.asSharedFlow()

    // Reliable login state from DataStore - source of truth; null until DataStore has been read
    val isLoggedIn: StateFlow<Boolean?> = dataStoreManager.getToken()
        .map { !it.isNullOrEmpty() }
        .stateIn(scope, SharingStarted.WhileSubscribed(5000), null)

    // Token as StateFlow
    val tokenFlow: StateFlow<String?> = dataStoreManager.getToken()
        .stateIn(scope, SharingStarted.WhileSubscribed(5000), null)
    val authToken: StateFlow<String?> get() = tokenFlow

    // User role as StateFlow
    val userRole: StateFlow<String?> = dataStoreManager.getRole()
        .stateIn(scope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Volatile because OkHttp threads read and reset this flag in notifyLogout while main-thread
     * coroutines set it.
     */
    @Volatile
    private var isSessionEstablished = false

    /**
     * Until this coroutine reads DataStore, isSessionEstablished stays false, so a 401 arriving
     * before then does not emit a logout. It follows every stored token, so a session saved by a
     * later login or registration is established too.
     */
    init {
        // Hydrate the session state from the token saved in DataStore.
        scope.launch {
            dataStoreManager.getToken().collect { savedToken ->
                // A null token and an empty token both leave the session unestablished; only a
                // non-empty token sets the flag.
                if (savedToken != null) {
                    if (savedToken.isNotEmpty()) {
                        markSessionEstablished(savedToken)
                        isSessionEstablished = true
                        Log.d("ONROAD_DEBUG", "SessionManager: In-memory token hydrated from DataStore")
                        Log.d("ONROAD_DEBUG", "SessionManager: isSessionEstablished = true")
                    } else {
                        Log.d("ONROAD_DEBUG", "SessionManager: No token in DataStore, cold start")
                    }
                    Log.d("ONROAD_DEBUG", "SessionManager: Hydration process finished")
                }
            }
        }
    }

    /**
     * Does nothing unless a session is established, so repeated 401s after a logout do not emit or
     * clear again. The flag is reset at once, before the emit and clearAll run.
     */
    fun notifyLogout() {
        if (isSessionEstablished) {
            isSessionEstablished = false
            scope.launch {
                _logoutEvent.emit(Unit)
                // Runs after the emit returns, so collectors receive the event before the stored
                // token and role are cleared.
                dataStoreManager.clearAll()
            }
        }
    }

    fun logout() {
        notifyLogout()
    }

    // Marks the session as established when a non-empty token is given
    fun markSessionEstablished(newToken: String?) {
        // Null or empty never clears the flag; only notifyLogout sets it back to false.
        if (!newToken.isNullOrEmpty()) {
            isSessionEstablished = true
        }
    }

    /**
     * Because of WhileSubscribed, this stays at its initial null while no one collects tokenFlow,
     * and it can return a stale value up to 5 s after the last collector stops.
     */
    fun getTokenSync(): String? = tokenFlow.value
}
