/*
 * Tests a provider working a job that the client has already accepted. The provider opens it from
 * the active tab, moves through each status button to completion with a client rating, and shares
 * its position only once the job is under way. Setup goes through AppHost.backend with the
 * createService and acceptQuoteFrom helpers, and the provider's session is saved before the
 * activity launches. State is read back either as the client sees it through GET services/{id} or
 * as the backend holds it. passTimeUntil advances the main looper's clock in 5 s steps, so the
 * app's timed loops run without real waiting.
 */
package com.garteren.onroad.provider

import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.garteren.onroad.MainActivity
import com.garteren.onroad.testing.AppHost
import com.garteren.onroad.testing.AppHost.hasText
import com.garteren.onroad.testing.AppHost.waitForText
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import stubs.maps.ShadowGoogleMap
import stubs.maps.ShadowMapView

/** Issue 9, jobs 3 and 4: working an accepted job through its statuses, and sharing the position meanwhile. */
@RunWith(RobolectricTestRunner::class)
class ActiveJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val settle = AppHost.settle()

    @Test
    fun acceptedJobGoesThroughEachNextStatusAndEndsRatingTheClient() {
        AppHost.prepare()
        val provider = AppHost.register("provider")
        // The small balance covers the token cost of the quote that acceptQuoteFrom sends.
        AppHost.backend.credit(provider.id, 5)
        val client = AppHost.register("client", name = "Ana Cliente")
        // The nanoTime suffix makes it unlikely that the description matches any other request
        // text on screen.
        val desc = "Batería muerta ${System.nanoTime() % 100000}"
        val id = createService(client, 3, desc, 14.6352, -90.5069)
        acceptQuoteFrom(provider, client, id, 80.0)
        AppHost.saveSession(provider)

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Activos")
            compose.onNodeWithText("Activos").performClick()
            compose.waitForText(desc)
            compose.onNode(hasText(desc) and hasClickAction()).performClick() // the whole card opens the job
            compose.waitForText("Trabajo #$id")
            compose.waitForText("Cliente: Ana Cliente")
            // createService always sets this address, so the job screen shows it.
            compose.onNodeWithText("Calle de prueba").assertExists()
            val map = Shadow.extract<ShadowGoogleMap>(ShadowMapView.lastMap)
            // Waits for the map to place a marker titled with the client's name, then checks that
            // it sits at the request's latitude.
            compose.waitUntil(15_000) { map.markers.any { it.title == "Cliente: Ana Cliente" } }
            assertEquals(14.6352, map.markers.first { it.title == "Cliente: Ana Cliente" }.position.latitude, 1e-6)

            // One button per next status, in the order accepted → en_route → arrived → in_progress.
            listOf("Voy en Camino" to "en_route", "He Llegado" to "arrived", "Iniciar Trabajo" to "in_progress")
                .forEach { (button, status) ->
                    compose.waitForText(button)
                    compose.waitUntil(15_000) { !compose.hasText("Estado actualizado") } // the snackbar covers the button
                    compose.onNodeWithText(button).performClick()
                    // Each status is read back as the client sees it, so a step passes only once
                    // the backend has stored the change.
                    compose.waitUntil(15_000) { serviceAsClient(client, id)["status"].asString == status }
                }
            compose.waitForText("Finalizar Trabajo")
            compose.waitUntil(15_000) { !compose.hasText("Estado actualizado") }
            compose.onNodeWithText("Finalizar Trabajo").performClick()
            compose.waitForText("Finalizar y calificar al cliente")
            // Stars are clickable dialog nodes with no text, which tells them apart from the
            // dialog's labelled buttons.
            val star = hasClickAction() and hasAnyAncestor(isDialog()) and
                SemanticsMatcher("no text") { !it.config.contains(SemanticsProperties.Text) }
            // Index 3 is the fourth star, so the backend should hold a rating of 4.
            compose.onAllNodes(star)[3].performClick()
            compose.onNodeWithText("Comentario").performTextInput("Muy amable")
            compose.onNodeWithText("Finalizar").performClick()

            compose.waitForText("Disponibles") // back on the dashboard once completed
            // The held record exposes the client rating and review fields that the assertions
            // below check.
            val held = AppHost.backend.service(id)!!
            assertEquals("completed", held["status"].asString)
            assertEquals(4, held["client_rating"].asInt)
            assertEquals("Muy amable", held["client_review"].asString)
            assertEquals("completed", serviceAsClient(client, id)["status"].asString)
        }
    }

    @Test
    fun positionIsSharedOnlyWhileTheJobIsUnderWay() {
        AppHost.prepare()
        val provider = AppHost.register("provider")
        AppHost.backend.credit(provider.id, 5)
        val client = AppHost.register("client")
        val desc = "Sin gasolina ${System.nanoTime() % 100000}"
        val id = createService(client, 4, desc, 14.6352, -90.5069)
        acceptQuoteFrom(provider, client, id, 80.0)
        AppHost.saveSession(provider)

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Activos")
            compose.onNodeWithText("Activos").performClick()
            compose.waitForText(desc)
            // A sync round with only an accepted job sends nothing.
            assertFalse(passTimeUntil(35) { sharedLat(client, id) != null })

            compose.onNode(hasText(desc) and hasClickAction()).performClick()
            compose.waitForText("Voy en Camino")
            compose.onNodeWithText("Voy en Camino").performClick()
            compose.waitUntil(15_000) { serviceAsClient(client, id)["status"].asString == "en_route" }
            // Leaves the job screen for the dashboard, so the position sharing checked below goes
            // on from there.
            compose.onNodeWithContentDescription("Volver").performClick()
            compose.waitForText("Disponibles")
            // The start's fix is old by now, so the app asks for a current one: the next fed is sent.
            val manager = AppHost.app.getSystemService(LocationManager::class.java)
            // Waits until the app has asked for GPS updates before a fix is fed, so the fed
            // location reaches its listener.
            assertTrue(passTimeUntil(35) { shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() })
            AppHost.feedLocation(14.6400, -90.5100)
            // Allows up to 95 s of clock, nineteen 5 s steps, for a sync round to send the fed
            // position.
            assertTrue(passTimeUntil(95) { sharedLat(client, id) != null })
            val seen = serviceAsClient(client, id)["provider"].asJsonObject
            assertEquals(14.6400, seen["location_lat"].asDouble, 1e-6)
            assertEquals(-90.5100, seen["location_lng"].asDouble, 1e-6)
        }
    }

    /** Moves the device's clock on by 5 s steps, so the view model's timed loops run, until done. */
    private fun passTimeUntil(seconds: Int, done: () -> Boolean): Boolean {
        // Integer division sets the step count, so 35 gives 7 steps and 95 gives 19. done is
        // checked before each step and once more at the end.
        repeat(seconds / 5) {
            if (done()) return true
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
            // The sleep lets the HTTP call a step started finish on its own thread before Compose
            // settles.
            Thread.sleep(300) // the calls run on OkHttp's threads
            compose.waitForIdle()
        }
        return done()
    }

    /** The provider's position as the client's request shows it. */
    private fun sharedLat(client: AppHost.Account, id: Int): Double? =
        serviceAsClient(client, id)["provider"].asJsonObject["location_lat"]?.takeIf { !it.isJsonNull }?.asDouble

    /**
     * The request as the client sees it, taken from under "data" in the reply.
     */
    private fun serviceAsClient(client: AppHost.Account, id: Int) =
        AppHost.backend.call("GET", "services/$id", client.token, null).asJsonObject["data"].asJsonObject
}
