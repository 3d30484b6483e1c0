/*
 * Tests a provider's profile settings: saving a service radius, enabling one offered service with
 * a custom price, and setting the service location first from an address suggestion and then by
 * dragging the map. The screen is fixed at 411×891 dp so the sections lay out as the test expects.
 * Geocoder answers are fed into the profile view model's location helper before the typing or
 * dragging that asks for them. The map drag is replayed by calling the listeners the app
 * registered on the shadow GoogleMap, in the order a gesture produces them. Each change is
 * confirmed by polling the backend until the stored value matches.
 */
package com.garteren.onroad.profile

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.garteren.onroad.MainActivity
import com.garteren.onroad.testing.AppHost
import com.garteren.onroad.testing.AppHost.hasText
import com.garteren.onroad.testing.AppHost.waitForText
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import stubs.maps.ShadowGoogleMap
import stubs.maps.ShadowMapView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProviderSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val settle = AppHost.settle()

    /**
     * Matches a button that has neither text nor a content description. The test clicks the first
     * such node, expecting it to save the service row it has just edited.
     */
    private val iconOnlyButton = SemanticsMatcher("button without label") {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
            it.config.getOrNull(SemanticsProperties.Text) == null &&
            it.config.getOrNull(SemanticsProperties.ContentDescription) == null
    }

    private fun openProviderProfile(): AppHost.Account {
        AppHost.prepare()
        val me = AppHost.register("provider")
        AppHost.saveSession(me)
        return me
    }

    /**
     * Scrolls the first scrollable container to the text and throws if that container has no such
     * node.
     */
    private fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    private fun goToProfile() {
        compose.waitForText("Perfil")
        compose.onNodeWithText("Perfil").performClick()
        compose.waitForText("Cambiar foto")
        // Scrolling to the radius save button confirms that the provider section is composed
        // before any test step uses it.
        scrollTo("Guardar Radio")
    }

    /** The geocoding answers of the Geocoder the profile screen's LocationHelper uses. */
    private fun feedProfileGeocoder(scenario: ActivityScenario<MainActivity>, lat: Double, lng: Double, line: String) =
        AppHost.feedGeocoder(profileViewModel(scenario).locationHelper, lat, lng, line)

    /** A user's drag of the map: the camera starts moving, moves, and stops in a later frame. */
    @Suppress("UNCHECKED_CAST")
    private fun dragMapTo(lat: Double, lng: Double) {
        // ShadowMapView.lastMap is the map of the most recently created map view, so this drives
        // the profile map only if it was the last one made.
        val shadow = Shadow.extract<ShadowGoogleMap>(ShadowMapView.lastMap)
        // Reads one of the listeners the app set on the map from the shadow's private field of
        // that name.
        fun <T> listener(name: String) = ShadowGoogleMap::class.java.getDeclaredField(name).apply { isAccessible = true }.get(shadow) as T
        compose.runOnUiThread {
            // REASON_GESTURE marks the move as the user's own, not an animation the app started.
            listener<GoogleMap.OnCameraMoveStartedListener>("moveStarted").onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
            shadow.position = CameraPosition.fromLatLngZoom(LatLng(lat, lng), 15f)
            // The position is set before onCameraMove, so any read of the camera during the move
            // sees the new target.
            listener<GoogleMap.OnCameraMoveListener>("move").onCameraMove()
        }
        // The idle callback comes only after Compose has processed the move, in a later frame, as
        // it would in a real drag.
        compose.waitForIdle()
        compose.runOnUiThread { listener<GoogleMap.OnCameraIdleListener>("idle").onCameraIdle() }
    }

    @Test
    fun savesRadiusAndOfferedService() {
        val me = openProviderProfile()
        ActivityScenario.launch(MainActivity::class.java).use {
            goToProfile()
            compose.onNodeWithText("Radio de servicio (km)").performTextReplacement("25")
            compose.onNodeWithText("Guardar Radio").performClick()
            // takeIf skips a JSON null, so the wait keeps polling instead of throwing before the
            // radius is stored.
            compose.waitUntil(15_000) { AppHost.backend.user(me.id)["service_radius"]?.takeIf { !it.isJsonNull }?.asInt == 25 }
            compose.waitForText("Perfil actualizado")

            scrollTo("Cambio de llanta")
            compose.waitForText("Cambio de llanta")
            // The first toggle and the first price field are expected to belong to the tyre-change
            // row, which the backend check below reads as service id 1.
            compose.onAllNodes(isToggleable()).onFirst().performClick()
            compose.onAllNodesWithText("Precio (Q)").onFirst().performTextReplacement("350")
            compose.onAllNodes(iconOnlyButton).onFirst().performClick()
            compose.waitUntil(15_000) {
                val services = AppHost.backend.call("GET", "provider/services", me.token, null).asJsonObject["services"].asJsonArray
                val tyre = services.map { it.asJsonObject }.first { it["id"].asInt == 1 }
                // The row counts as saved only when the service is enabled and its custom price is
                // non-null and equals 350.
                tyre["is_enabled"].asBoolean && !tyre["custom_price"].isJsonNull && tyre["custom_price"].asDouble == 350.0
            }
            // The saved price is shown back in its double form.
            compose.waitForText("350.0")
            compose.onAllNodes(isToggleable()).onFirst().assertIsOn()
        }
    }

    @Test
    fun setsServiceLocationBySuggestionAndByDraggingTheMap() {
        val me = openProviderProfile()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            goToProfile()
            scrollTo("Actualizar Ubicación de Servicio")
            compose.waitForIdle()
            val reforma = "Avenida La Reforma 8-60, Zona 9, Ciudad de Guatemala"
            // Fed before typing, so the suggestion search started by the next line gets this
            // answer.
            feedProfileGeocoder(scenario, 14.6050, -90.5130, reforma)
            compose.onNodeWithText("Dirección").performTextReplacement("Reforma")
            compose.waitForText(reforma)
            compose.onNodeWithText(reforma).performClick()
            // The maps stand-in runs the camera animation as a task on the main looper.
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                // Exact equality holds only if the fed coordinate reaches the camera unchanged.
                Shadow.extract<ShadowGoogleMap>(ShadowMapView.lastMap).position.target.latitude == 14.6050
            }
            // A picked suggestion is saved at once, without the update button.
            compose.waitUntil(15_000) { AppHost.backend.user(me.id)["address"]?.takeIf { !it.isJsonNull }?.asString == reforma }
            AppHost.backend.user(me.id).let {
                assertEquals(14.6050, it["location_lat"].asDouble, 1e-9)
                assertEquals(-90.5130, it["location_lng"].asDouble, 1e-9)
            }

            val roosevelt = "Calzada Roosevelt 22-43, Zona 11, Ciudad de Guatemala"
            // The geocoder gets the address for the dragged-to place before the drag's idle
            // callback asks for it.
            feedProfileGeocoder(scenario, 14.6260, -90.5480, roosevelt)
            dragMapTo(14.6260, -90.5480)
            compose.waitForText(roosevelt)
            // The snackbar from the first save may cover the update button, so the click waits
            // until it is gone.
            compose.waitUntil(15_000) { !compose.hasText("Perfil actualizado") }
            compose.onNodeWithText("Actualizar Ubicación de Servicio").performClick()
            // Unlike a picked suggestion, a dragged position is saved only after the update button
            // is pressed.
            compose.waitUntil(15_000) { AppHost.backend.user(me.id)["address"].asString == roosevelt }
            AppHost.backend.user(me.id).let {
                assertEquals(14.6260, it["location_lat"].asDouble, 1e-9)
                assertEquals(-90.5480, it["location_lng"].asDouble, 1e-9)
            }
        }
    }
}
