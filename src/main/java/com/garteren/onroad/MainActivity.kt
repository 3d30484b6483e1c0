/*
 * Hosts the app's single Compose screen and turns intents that carry notification extras into
 * navigation routes for NavGraph. Both the launch intent and each intent from onNewIntent are
 * stored in Compose state. A LaunchedEffect keyed on that state reads the notification_type and
 * service_id extras, waits up to two seconds for the user role from SessionManager, and maps type
 * and role to a route. It then emits the route on a shared flow that NavGraph collects. On Android
 * 13 and later, creation also asks for notification permission.
 */
package com.garteren.onroad

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.garteren.onroad.data.manager.SessionManager
import com.garteren.onroad.navigation.NavGraph
import com.garteren.onroad.ui.theme.OnRoadTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Injected by Hilt and used only in the LaunchedEffect, which reads its userRole flow.
     */
    @Inject
    lateinit var sessionManager: SessionManager

    /**
     * Buffer of one lets emit return without suspending. With no subscriber a shared flow drops the
     * value, so routing waits for NavGraph's collector before it emits.
     */
    internal val _navigationEvents = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * Read-only view given to NavGraph, so NavGraph can collect routes but cannot emit them.
     */
    val navigationEvents = _navigationEvents.asSharedFlow()

    /**
     * Held as Compose state so that assigning a new intent recomposes the content and restarts the
     * LaunchedEffect keyed on it; only this class can assign it.
     */
    internal var currentIntent by mutableStateOf<Intent?>(null)
        private set

    /**
     * Registered as a property initializer, before the activity is started, as
     * registerForActivityResult requires; the result is only logged.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) Log.d("ONROAD_FCM", "Notification permission granted")
            else Log.w("ONROAD_FCM", "Notification permission denied")
        }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("ONROAD_NAV", "onNewIntent received: type=${intent.getStringExtra("notification_type")}, serviceId=${intent.getStringExtra("service_id")}")
        intent.extras?.let { extras ->
            extras.keySet().forEach { key ->
                Log.d("ONROAD_NAV", "  Extra: $key = ${extras.get(key)}")
            }
        }
        // setIntent keeps the activity's intent in step, and assigning currentIntent is what
        // actually starts routing.
        setIntent(intent)
        currentIntent = intent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("ONROAD_DEBUG", "MainActivity: onCreate started")
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Runs before setContent; below API 33 it does nothing.
        checkAndRequestNotifications()

        // Seeds the state with the launch intent so a notification tap that starts the activity is
        // routed by the same LaunchedEffect path as a later onNewIntent; a recreated activity keeps
        // the screens it restores and routes it no more.
        if (savedInstanceState == null) currentIntent = intent

        setContent {
            OnRoadTheme {
                val intent = currentIntent
                // Keyed on the intent object: a new intent cancels a previous effect that is still
                // waiting and starts over, while recompositions with the same intent do not rerun
                // it.
                LaunchedEffect(intent) {
                    val type = intent?.getStringExtra("notification_type")
                    val serviceId = intent?.getStringExtra("service_id")
                    // Either extra alone is enough to try routing; an intent with neither is
                    // ignored.
                    if (type != null || serviceId != null) {
                        Log.d("ONROAD_NAV", "Processing Intent in LaunchedEffect - Type: $type, ID: $serviceId")
                        
                        Log.d("ONROAD_NAV", "Waiting for role from SessionManager (2s timeout)...")
                        // Wait at most 2 s for a non-null role; role is null on timeout
                        val role = withTimeoutOrNull(2000) {
                            // Suspends until the flow yields a non-null role. If none comes within
                            // 2000 ms, role is null, so every role-dependent type gives no route,
                            // while wallet_update and profile_update still route.
                            sessionManager.userRole.first { it != null }
                        }
                        Log.d("ONROAD_NAV", "Role detected: $role")

                        // Example: type "chat_message", role "provider" and service id "42" give
                        // "active_job/42"; the same type with role "client" gives
                        // "active_service/42".
                        val route = when (type) {
                            "status_update", "chat_message", "quote_accepted" -> {
                                if (role == "provider") "active_job/$serviceId"
                                else if (role == "client") "active_service/$serviceId"
                                else null
                            }
                            "new_request" -> {
                                if (role == "provider") "provider_dashboard"
                                else if (role == "client") "active_service/$serviceId"
                                else null
                            }
                            "recurring_reminder" -> {
                                // Only clients get a route for this type; providers get null.
                                if (role == "client") "recurring_reminder/$serviceId" else null
                            }
                            "wallet_update" -> "wallet"
                            "profile_update" -> "profile"
                            else -> {
                                // An unknown or missing type that still has a service id falls
                                // back to the same role mapping as new_request.
                                if (serviceId != null) {
                                    if (role == "provider") "provider_dashboard"
                                    else if (role == "client") "active_service/$serviceId"
                                    else null
                                } else null
                            }
                        }
                        
                        if (route == null) {
                            Log.w("ONROAD_NAV", "No valid route resolved for Role: $role and Type: $type")
                        } else {
                            Log.d("ONROAD_NAV", "Decision Result: role=$role + type=$type => route=$route")
                            Log.d("ONROAD_NAV", "Emitting navigation event to NavGraph: $route")
                            // If NavGraph never subscribes, the effect stays suspended here until
                            // a new intent or leaving composition cancels it.
                            _navigationEvents.subscriptionCount.first { it > 0 }
                            _navigationEvents.emit(route)
                        }
                    }
                }

                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Computed once, from the intent present at first composition. Both branches
                    // return null, so it only logs, and routing for a notification launch goes
                    // through the LaunchedEffect alone.
                    val initialRoute = remember {
                        val type = this@MainActivity.intent.getStringExtra("notification_type")
                        val serviceId = this@MainActivity.intent.getStringExtra("service_id")
                        
                        Log.d("ONROAD_NAV", "Cold Start Detection: type=$type, serviceId=$serviceId")
                        if (type == null && serviceId == null) {
                            Log.d("ONROAD_NAV", "Cold Start: No notification data. initialRoute=null (will go to splash)")
                            null
                        } else {
                            Log.d("ONROAD_NAV", "Cold Start: Notification detected. Deferring routing to LaunchedEffect.")
                            null // Force startDestination to be Splash, let LaunchedEffect handle it
                        }
                    }
                    Log.d("ONROAD_DEBUG", "MainActivity: Navigating with initialRoute=$initialRoute")
                    // NavGraph always gets a null start route here, along with the flow it must
                    // collect for notification routing.
                    NavGraph(startRoute = initialRoute, navigationEvents = navigationEvents)
                }
            }
        }
    }

    private fun checkAndRequestNotifications() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            when {
                // When permission is already granted this only logs; otherwise the system prompt
                // opens and its result reaches requestPermissionLauncher's callback.
                ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED -> {
                    Log.d("ONROAD_FCM", "Notification Permission already granted")
                }
                else -> {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }
}
