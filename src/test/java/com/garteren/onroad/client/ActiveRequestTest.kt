/*
 * Follows a client's active request end to end. Each test creates accounts and services directly
 * on AppHost.backend. It then launches MainActivity with the client's saved session and checks
 * both what the request screen shows and what the backend holds afterwards. The helpers wrap the
 * backend calls for requesting, quoting, accepting and changing status. nextPoll advances the main
 * looper so the screen's periodic refresh picks up backend changes. Map markers are read through
 * the Robolectric shadow of the map view.
 */
package com.garteren.onroad.client

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.garteren.onroad.MainActivity
import com.garteren.onroad.testing.AppHost
import com.garteren.onroad.testing.AppHost.hasText
import com.garteren.onroad.testing.AppHost.waitForText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import java.time.Duration
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import stubs.maps.ShadowGoogleMap
import stubs.maps.ShadowMapView

/** Issue 7: following a request (quotes, accept, cancel, address, rating, the provider's profile). */
@RunWith(RobolectricTestRunner::class)
class ActiveRequestTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val settle = AppHost.settle()

    private val backend get() = AppHost.backend

    /**
     * Builds a request body from pairs. Numbers and strings become properties and lists are read
     * as string arrays. Any other value, including null, is silently left out.
     */
    private fun json(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (k, v) ->
            when (v) {
                is Number -> addProperty(k, v); is String -> addProperty(k, v)
                is List<*> -> add(k, JsonArray().apply { v.forEach { add(it as String) } })
            }
        }
    }

    /**
     * Returns the new service id, read from the data object of the response.
     */
    private fun request(client: AppHost.Account, type: Int, description: String): Int =
        backend.call("POST", "services", client.token, json(
            "service_category_id" to type, "description" to description, "address" to "6a Avenida 10-20, Zona 1",
            "location_lat" to 14.6349, "location_lng" to -90.5069
        )).asJsonObject["data"].asJsonObject["id"].asInt

    private fun provider(name: String): AppHost.Account {
        val p = AppHost.register("provider", name)
        // Gives the provider a credit of 20 on the backend and a phone number, which the call and
        // WhatsApp buttons use later.
        backend.credit(p.id, 20)
        backend.call("PUT", "user/${p.id}", p.token, json("phone" to "50255551234"))
        return p
    }

    /**
     * The quote id is read from the top-level id of the response, unlike request, which reads it
     * under data.
     */
    private fun quote(p: AppHost.Account, service: Int, price: Double): Int =
        backend.call("POST", "services/$service/quote", p.token, json("price" to price, "payment_methods" to listOf("Efectivo")))
            .asJsonObject["id"].asInt

    private fun status(p: AppHost.Account, service: Int, status: String) =
        backend.call("PUT", "services/$service", p.token, json("status" to status))

    /** A request quoted by the provider and accepted by the client. */
    private fun assigned(client: AppHost.Account, p: AppHost.Account, type: Int, description: String): Int {
        val id = request(client, type, description)
        // Quotes 40.0, then accepts that quote as the client, which leaves the service assigned to
        // the provider.
        backend.call("PUT", "services/$id/quote/${quote(p, id, 40.0)}/accept", client.token, null)
        return id
    }

    /** The app's next poll: Android's clock moves past the view model's 12 s pause. */
    private fun nextPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))

    private fun start(client: AppHost.Account, intent: Intent? = null): ActivityScenario<MainActivity> {
        AppHost.saveSession(client)
        // A given intent replaces the plain launch, for example to open the app as if from a
        // notification.
        return if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    @Test
    fun followRequestQuotesAcceptAndProviderPosition() {
        AppHost.prepare()
        val me = AppHost.register("client")
        // The request exists before launch, so the first screen shows its searching state.
        val id = request(me, 6, "Motor sobrecalentado")
        val pedro = provider("Pedro Mecánico")
        start(me).use { scenario ->
            compose.waitForText("BUSCANDO PROVEEDOR")
            compose.onNodeWithText("Buscando especialistas...").assertExists()
            // The quote arrives while the screen is open and appears only after the next poll.
            val quoteId = quote(pedro, id, 45.0)
            nextPoll()
            compose.waitForText("Pedro Mecánico")
            compose.onNodeWithText("Especialistas Disponibles").assertExists()
            compose.onNodeWithText("Efectivo").assertExists()

            compose.onNodeWithText("Aceptar").performClick()
            compose.waitForText("ASIGNADO")
            compose.waitForText("Tu especialista")
            compose.onNodeWithText("Pagos: Efectivo").assertExists()
            compose.onAllNodesWithContentDescription("Llamar").onLast().performClick()
            // Each contact button starts an activity whose data URI is built from the phone number
            // set in provider.
            scenario.onActivity { assertEquals("tel:50255551234", shadowOf(it).nextStartedActivity.dataString) }
            compose.onAllNodesWithContentDescription("WhatsApp").onLast().performClick()
            scenario.onActivity { assertEquals("https://wa.me/50255551234", shadowOf(it).nextStartedActivity.dataString) }
            val held = backend.service(id)
            assertEquals("accepted", held["status"].asString)
            assertEquals(pedro.id, held["provider_id"].asInt)
            // The single quote on the service must be the one accepted, checked by both id and
            // status.
            assertEquals("accepted", held["quotes"].asJsonArray.single().asJsonObject.let {
                assertEquals(quoteId, it["id"].asInt); it["status"].asString
            })

            // Moving the provider and setting en_route, followed by one poll, must show the
            // en-route status and move the map marker.
            backend.call("POST", "provider/location", pedro.token, json("lat" to 14.6400, "lng" to -90.5100))
            status(pedro, id, "en_route")
            nextPoll()
            compose.waitForText("EN CAMINO")
            compose.waitUntil(5_000) {
                ShadowLooper.idleMainLooper() // the marker's move is posted to the main looper
                // The marker title uses only the provider's first name. Its latitude must match
                // the posted 14.64 within 1e-6.
                Shadow.extract<ShadowGoogleMap>(ShadowMapView.lastMap).markers.any {
                    it.title == "Proveedor: Pedro" && Math.abs(it.position.latitude - 14.64) < 1e-6
                }
            }
        }
    }

    @Test
    fun providerPublicProfileFromQuoteAndBack() {
        AppHost.prepare()
        val other = AppHost.register("client", "Lucía Pérez")
        val rosa = provider("Rosa Cerrajera")
        // An earlier job, finished and rated, gives the provider a review to show on the public
        // profile.
        val done = assigned(other, rosa, 5, "Llaves dentro del carro")
        status(rosa, done, "completed")
        backend.call("POST", "services/$done/rate", other.token, json("rating" to 5, "review" to "Muy rápida"))
        val me = AppHost.register("client")
        val id = request(me, 5, "Perdí las llaves")
        quote(rosa, id, 30.0)
        start(me).use {
            compose.waitForText("Rosa Cerrajera")
            compose.onNodeWithText("Rosa Cerrajera").performClick()
            compose.waitForText("Perfil del especialista")
            compose.waitForText("Reseñas")
            // The profile scrolls, so the review and the continue button are brought into view
            // before they are checked.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Muy rápida"))
            compose.onNodeWithText("Lucía Pérez").assertExists()
            compose.onNodeWithText("5.0").assertExists()
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Continuar Solicitud"))
            compose.onNodeWithText("Continuar Solicitud").performClick()
            compose.waitForText("BUSCANDO PROVEEDOR")
            compose.onNodeWithText("Perdí las llaves").assertExists()
        }
    }

    @Test
    fun cancelRequestAfterDismissingOnce() {
        AppHost.prepare()
        val me = AppHost.register("client", "Carlos Cliente")
        val id = request(me, 4, "Necesito grúa")
        start(me).use {
            compose.waitForText("Cancelar solicitud")
            compose.onNodeWithText("🏗️").assertExists()
            compose.onNodeWithText("Cancelar solicitud").performClick()
            compose.waitForText("¿Cancelar Servicio?")
            // Dismissing the dialog must leave the service open on the backend.
            compose.onNodeWithText("Volver").performClick()
            compose.waitUntil(5_000) { !compose.hasText("¿Cancelar Servicio?") }
            assertEquals("open", backend.service(id)["status"].asString)

            compose.onNodeWithText("Cancelar solicitud").performClick()
            compose.onNodeWithText("Sí, cancelar").performClick()
            // Confirming cancels the service and returns to the client home.
            compose.waitForText("Hola, Carlos Cliente")
            assertEquals("cancelled", backend.service(id)["status"].asString)
        }
    }

    @Test
    fun noRequestShowsEmptyCardThatGoesHome() {
        AppHost.prepare()
        val me = AppHost.register("client", "Elena Vacía")
        // The client has no request at all, so a notification intent naming any service id must
        // land on the empty card.
        val intent = Intent(AppHost.app, MainActivity::class.java)
            .putExtra("notification_type", "status_update").putExtra("service_id", "987654")
        start(me, intent).use {
            compose.waitForText("Sin solicitudes activas")
            compose.onNodeWithText("IR AL INICIO").performClick()
            compose.waitForText("Hola, Elena Vacía")
        }
    }

    @Test
    fun changeAddressBySuggestion() {
        AppHost.prepare()
        val me = AppHost.register("client")
        val id = request(me, 2, "Llanta baja")
        start(me).use {
            compose.waitForText("Tu dirección o POI")
            compose.waitForIdle()
            // Primes the geocoder with this address at these coordinates before the search text is
            // typed.
            it.feedGeocoder(14.5980, -90.5130, "Avenida Reforma 8-60, Zona 9")
            compose.onNode(hasSetTextAction() and hasText("Tu dirección o POI")).performTextReplacement("Avenida Reforma")
            compose.onNodeWithContentDescription("Search").performClick()
            compose.waitForText("Avenida Reforma 8-60, Zona 9")
            compose.onNodeWithText("Avenida Reforma 8-60, Zona 9").performClick()
            // Picking a suggestion saves both the address and the coordinates on the service. The
            // coordinates are compared within 1e-4.
            compose.waitUntil(10_000) { backend.service(id)["address"].asString == "Avenida Reforma 8-60, Zona 9" }
            assertEquals(14.5980, backend.service(id)["location_lat"].asDouble, 1e-4)
            assertEquals(-90.5130, backend.service(id)["location_lng"].asDouble, 1e-4)
        }
    }

    @Test
    fun rateFinishedService() {
        AppHost.prepare()
        val me = AppHost.register("client", "Marta Cliente")
        val juan = provider("Juan Grúas")
        val id = assigned(me, juan, 1, "Carro varado")
        // The status is set to in_progress before launch, so the screen opens in its in-service
        // state.
        status(juan, id, "in_progress")
        start(me).use {
            compose.waitForText("EN SERVICIO")
            // Completion happens during the session, and the rating prompt appears after the next
            // poll.
            status(juan, id, "completed")
            nextPoll()
            compose.waitForText("Califica el servicio")
            compose.onNodeWithContentDescription("4 estrellas").performClick()
            compose.onNode(hasSetTextAction() and hasText("Comentario (opcional)")).performTextReplacement("Llegó a tiempo")
            compose.onNodeWithText("ENVIAR CALIFICACIÓN").performClick()
            compose.waitForText("Hola, Marta Cliente")
            val held = backend.service(id)
            // The four stars chosen and the comment must reach the backend as the service's rating
            // and review.
            assertEquals(4, held["rating"].asInt)
            assertEquals("Llegó a tiempo", held["review"].asString)
        }
    }

    /** Skipping the rating marks it shown; the recurring offer that follows, dismissed, sends nothing. */
    @Test
    fun dismissRatingAndRecurringOfferSendsNothing() {
        AppHost.prepare()
        val me = AppHost.register("client", "Sofía Cliente")
        val ana = provider("Ana Aceites")
        val id = assigned(me, ana, 7, "Cambio de aceite del pickup")
        status(ana, id, "in_progress")
        start(me).use {
            compose.waitForText("EN SERVICIO")
            status(ana, id, "completed")
            nextPoll()
            compose.waitForText("Califica el servicio")
            compose.onNodeWithText("Omitir").performClick()
            compose.waitForText("¿Programar este servicio?")
            compose.onNodeWithText("Ahora no").performClick()
            compose.waitForText("Hola, Sofía Cliente")
            // Waiting for idle lets any pending recomposition bring the prompt back before the
            // check.
            compose.waitForIdle()
            assertTrue(!compose.hasText("Califica el servicio"))
            // A JSON null rating counts as absent, so takeIf maps it to null.
            assertNull(backend.service(id)["rating"].takeIf { !it.isJsonNull })
            // No recurring schedule may exist for the client after the offer is declined.
            assertEquals(0, backend.call("GET", "recurring", me.token, null).asJsonObject["data"].asJsonArray.size())
        }
    }
}
