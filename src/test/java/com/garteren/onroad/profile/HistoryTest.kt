/*
 * Checks that the history tab lists a client's completed and cancelled requests but not one that
 * is still open. The test drives the real activity under Robolectric and sets up its data straight
 * through AppHost.backend calls made with each account's token. One request is quoted, accepted,
 * completed and rated, one is cancelled by the client, and one is left open. Those calls happen
 * while the history screen already shows its empty message, so the test leaves the tab and comes
 * back to make the screen load again.
 */
package com.garteren.onroad.profile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.garteren.onroad.MainActivity
import com.garteren.onroad.testing.AppHost
import com.garteren.onroad.testing.AppHost.hasText
import com.garteren.onroad.testing.AppHost.waitForText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val settle = AppHost.settle()

    /**
     * Builds a Gson object from key/value pairs. Numbers and strings become plain properties. Any
     * other value is cast to a list of strings and added as an array, so any other type fails with
     * a ClassCastException. For example, json("rating" to 5, "payment_methods" to listOf("cash"))
     * gives {"rating":5,"payment_methods":["cash"]}.
     */
    private fun json(vararg pairs: Pair<String, Any>) = JsonObject().apply {
        pairs.forEach { (k, v) ->
            when (v) {
                is Number -> addProperty(k, v); is String -> addProperty(k, v)
                else -> add(k, JsonArray().apply { (v as List<*>).forEach { add(JsonPrimitive(it as String)) } })
            }
        }
    }

    /** A request the client creates, as the request form would. Returns its id. */
    private fun request(client: AppHost.Account, category: Int, address: String, description: String): Int =
        AppHost.backend.call("POST", "services", client.token, json(
            "service_category_id" to category, "description" to description, "address" to address,
            "location_lat" to 14.6349, "location_lng" to -90.5069
        )).asJsonObject["data"].asJsonObject["id"].asInt

    @Test
    fun showsFinishedAndCancelledServices() {
        AppHost.prepare()
        val client = AppHost.register("client")
        val provider = AppHost.register("provider", "Grúas Pérez")
        // Gives the provider a token balance so that the quote below can be sent.
        AppHost.backend.credit(provider.id, 100)
        AppHost.saveSession(client)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Historial")
            compose.onNodeWithText("Historial").performClick()
            // Nothing has been created yet, so the first visit shows the empty message.
            compose.waitForText("Aún no tienes servicios finalizados o cancelados.")

            val done = request(client, 4, "Km 15 Carretera a El Salvador", "El motor no arranca")
            // The quote id is read from the top-level "id" of the reply, while request reads its
            // id from under "data".
            val quote = AppHost.backend.call("POST", "services/$done/quote", provider.token,
                json("price" to 150.0, "payment_methods" to listOf("cash"))).asJsonObject["id"].asInt
            AppHost.backend.call("PUT", "services/$done/quote/$quote/accept", client.token, null)
            AppHost.backend.call("PUT", "services/$done", provider.token, json("status" to "completed"))
            AppHost.backend.call("POST", "services/$done/rate", client.token, json("rating" to 5, "review" to "Muy rápido"))
            // Checking the stored status before the UI part means a failed API step shows up here
            // rather than as a missing card.
            assertEquals("completed", AppHost.backend.service(done)["status"].asString)
            val cancelled = request(client, 1, "Boulevard Liberación 5-10, Zona 13", "Llanta ponchada")
            AppHost.backend.call("PUT", "services/$cancelled", client.token, json("status" to "cancelled"))
            request(client, 2, "Calzada Roosevelt, Zona 11", "Batería descargada")

            compose.onNodeWithText("Inicio").performClick()
            // Waits until exactly one node reads Historial, because onNodeWithText on the next
            // line fails when more than one node matches.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Historial").fetchSemanticsNodes().size == 1 }
            compose.onNodeWithText("Historial").performClick()
            compose.waitForText("#$done • Grúa")
            compose.onNodeWithText("Km 15 Carretera a El Salvador").assertExists()
            compose.onNodeWithText("FINALIZADO").assertExists()
            compose.onNodeWithText("Precio: 150.00").assertExists()
            compose.onNodeWithText("Calificación: 5/5").assertExists()
            compose.onNodeWithText("#$cancelled • Cambio de llanta").assertExists()
            compose.onNodeWithText("Boulevard Liberación 5-10, Zona 13").assertExists()
            compose.onNodeWithText("CANCELADO").assertExists()
            // The request that was only created is still open, so its description must not appear
            // in the history.
            assertFalse(compose.hasText("Batería descargada"))
        }
    }
}
