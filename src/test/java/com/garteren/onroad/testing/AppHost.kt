package com.garteren.onroad.testing

import android.Manifest
import android.app.Application
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.garteren.onroad.di.NetworkModule
import com.garteren.onroad.utils.DataStoreManager
import com.garteren.onroad.utils.LocationHelper
import com.google.firebase.provider.FirebaseInitProvider
import com.google.gson.JsonObject
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.backend.BackendStub

/**
 * The host's part, done as Android and Google's servers would: the backend stand-in and the base
 * URL setting, FirebaseInitProvider (Robolectric starts no manifest provider), the GPS position and
 * the geocoding server's addresses, the permissions a user grants.
 */
object AppHost {
    /**
     * There is one backend per process, shared by every test, and its state carries over between
     * tests. Tests therefore register fresh accounts instead of expecting an empty store.
     */
    val backend: BackendStub by lazy { BackendStub.start() }
    private val serial = AtomicInteger()

    data class Account(val id: Int, val token: String, val role: String, val email: String, val name: String)

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Prepares a fresh start with no saved session. */
    fun prepare(): BackendStub {
        // This must be set before the app reads the property, so before any activity launches.
        System.setProperty(NetworkModule.BASE_URL_PROPERTY, backend.baseUrl())
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.garteren.onroad.firebaseinitprovider")
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA
        )
        // This drops any session left by an earlier test.
        onStore { clearAll() }
        feedLocation(14.6349, -90.5069)
        return backend
    }

    /** The GPS fix. */
    fun feedLocation(lat: Double, lng: Double) {
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * The address the geocoding server answers (both directions) to the Geocoder of one of the app's
     * LocationHelpers: Robolectric keeps the answers per Geocoder instance.
     */
    fun feedGeocoder(helper: LocationHelper, lat: Double, lng: Double, line: String) {
        // "geocoder$delegate" is the field Kotlin generates for a `by lazy` property. Reading
        // value creates the same Geocoder the helper uses. Renaming the property, or dropping
        // lazy, breaks this lookup.
        val geocoder = LocationHelper::class.java.getDeclaredField("geocoder\$delegate").apply { isAccessible = true }
            .get(helper) as Lazy<*>
        val address = Address(Locale.getDefault()).apply { latitude = lat; longitude = lng; setAddressLine(0, line) }
        shadowOf(geocoder.value as Geocoder).setFromLocation(listOf(address))
    }

    /** A new account at the backend stand-in, as the register form would create it. */
    fun register(role: String, name: String = "Usuario ${serial.incrementAndGet()}"): Account {
        // nanoTime keeps emails unique in the shared backend, which rejects an email already
        // taken.
        val email = "u${System.nanoTime()}@example.com"
        val body = JsonObject().apply {
            addProperty("name", name); addProperty("email", email); addProperty("password", "secreto123")
            addProperty("password_confirmation", "secreto123"); addProperty("role", role); addProperty("country_id", 1)
        }
        val res = backend.call("POST", "register", null, body).asJsonObject
        return Account(res["user"].asJsonObject["id"].asInt, res["access_token"].asString, role, email, name)
    }

    /** A session saved as the login screen saves it, so the app starts logged in. */
    fun saveSession(account: Account) = onStore {
        saveToken(account.token); saveRole(account.role); saveUserId(account.id)
    }

    /** Runs a DataStore change off the main thread while the main looper keeps turning, as the app's collectors need. */
    fun onStore(change: suspend DataStoreManager.() -> Unit) {
        // The change runs on IO while this thread turns the main looper. Running the change here
        // would deadlock on work queued to that looper.
        val job = CoroutineScope(Dispatchers.IO).launch { DataStoreManager(app).change() }
        do {
            ShadowLooper.idleMainLooper()
            // The short sleep keeps the loop from spinning. A failing change also completes the
            // job and ends the loop, but it is not rethrown here.
            Thread.sleep(10)
        } while (!job.isCompleted)
    }

    /**
     * A rule that, when a test ends, lets the app's DataStore work that waits on the main looper
     * finish: the store is one per process, so a read or write left on a dropped main-looper
     * message would hold it for every later test.
     */
    fun settle() = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // This runs in finally, so it also settles the store after a test that failed.
                try { base.evaluate() } finally { onStore { getTokenValue() } }
            }
        }
    }

    /** Waits for a text; on a timeout the failure names what was on screen instead. */
    fun ComposeTestRule.waitForText(text: String, timeout: Long = 15_000, substring: Boolean = false) = try {
        waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("no \"$text\" after $timeout ms; on screen: ${screenTexts()}", e)
    }

    fun ComposeTestRule.hasText(text: String, substring: Boolean = false) =
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Every text on screen, in tree order. */
    fun ComposeTestRule.screenTexts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            // Empty editable fields are skipped, so blank inputs do not clutter the message.
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
            node.children.forEach(::walk)
        }
        // The unmerged tree exposes every text node. Each root is walked so every window's texts
        // are listed.
        onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }
}
