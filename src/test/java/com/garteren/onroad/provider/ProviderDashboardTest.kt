/*
 * Tests the provider dashboard in three parts. The first covers category chips, the order and
 * distance of available requests, the active tab, the token balance and the drawer. The second
 * sends a quote within the token balance and withdraws it. The third clears a category chip that
 * disappears after a refresh. File-level helpers, shared with ActiveJobTest, create requests and
 * accept quotes through AppHost.backend, and a ComposeTestRule.scrollTo extension finds whichever
 * scrollable list holds a text. Each test registers fresh accounts, prepares data on the backend,
 * saves the provider's session and then launches MainActivity.
 */
package com.garteren.onroad.provider

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.garteren.onroad.MainActivity
import com.garteren.onroad.testing.AppHost
import com.garteren.onroad.testing.AppHost.hasText
import com.garteren.onroad.testing.AppHost.waitForText
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Issue 9, jobs 1 and 2: the provider's dashboard, and sending and withdrawing a quote. */
@RunWith(RobolectricTestRunner::class)
class ProviderDashboardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val settle = AppHost.settle()

    @Test
    @Config(qualifiers = "w411dp-h891dp") // room for both cards at once
    fun dashboardShowsNearestRequestsFirstChipsActiveJobsBalanceAndDrawer() {
        AppHost.prepare()
        val provider = AppHost.register("provider")
        AppHost.backend.credit(provider.id, 20)
        val client = AppHost.register("client")
        // The suffix keeps these descriptions distinct from requests made in other tests.
        val tag = System.nanoTime() % 100000
        // Created far first, near second: the list must still put the near one first.
        createService(client, 9, "Lejos $tag", 14.70, -90.5069)
        createService(client, 9, "Cerca $tag", 14.6358, -90.5069)
        // A request of another category, which the chip must filter out.
        createService(client, 4, "Grúa $tag", 14.6400, -90.5069)
        // Accepted below, so it shows under the active tab with its ACEPTADO badge instead of
        // among the available requests.
        val accepted = createService(client, 3, "Activo $tag", 14.6349, -90.5069)
        acceptQuoteFrom(provider, client, accepted, 40.0)
        AppHost.saveSession(provider)

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Disponibles")
            compose.waitForText("18 XT") // 20 tokens less the 2 of the accepted quote, from GET wallet
            compose.waitForText("Consultoría IT")
            // isSelectable tells the chip apart from card text that names the same category.
            compose.onNode(hasText("Consultoría IT") and isSelectable()).performClick() // the chip
            compose.scrollTo("Lejos $tag")
            compose.scrollTo("Cerca $tag")
            assertTrue("the other category stays out", !compose.hasText("Grúa $tag"))
            // The top edge in root coordinates gives the on-screen order: a smaller value means
            // higher on the screen.
            val near = compose.onNodeWithText("Cerca $tag").fetchSemanticsNode().boundsInRoot.top
            val far = compose.onNodeWithText("Lejos $tag").fetchSemanticsNode().boundsInRoot.top
            assertTrue("nearest first", near < far)
            // At about 111 km per degree of latitude, these labels fit a device near 14.6349,
            // -90.5069: 0.0009° is about 0.1 km and 0.0651° about 7.2 km.
            compose.onNode(hasText("A 0.1 km") and hasText("Cerca $tag")).assertExists()
            compose.onNode(hasText("A 7.2 km") and hasText("Lejos $tag")).assertExists()

            compose.onNodeWithText("Activos").performClick()
            compose.waitForText("Activo $tag")
            compose.onNode(hasText("ACEPTADO") and hasText("Activo $tag")).assertExists()

            // The drawer holds Logout and a Profile entry that opens Mi Perfil.
            compose.onNodeWithContentDescription("Abrir menú").performClick()
            compose.waitForText("Logout")
            compose.onNodeWithText("Profile").performClick()
            compose.waitForText("Mi Perfil")
        }
    }

    @Test
    fun quoteCostsTokensWithinTheBalanceAndCanBeWithdrawn() {
        AppHost.prepare()
        val provider = AppHost.register("provider")
        AppHost.backend.credit(provider.id, 3)
        val client = AppHost.register("client")
        val desc = "Llaves dentro ${System.nanoTime() % 100000}"
        val id = createService(client, 5, desc, 14.6352, -90.5069)
        AppHost.saveSession(provider)

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("3 XT")
            compose.scrollTo(desc)
            // inCardOf limits the match to the button inside this request's card.
            compose.onNode(hasText("Ver y Cotizar") and inCardOf(desc)).performClick()
            compose.waitForText("Enviar Cotización")
            compose.waitForText("Tu Balance: 3 Tokens")
            val price = compose.onNodeWithText("Precio del servicio (Q)")
            // The same node handle is reused for every price, and each new value is typed only
            // after the field is cleared, so the text does not append.
            price.performTextInput("0")
            compose.onNodeWithText("Enviar").assertIsNotEnabled() // a price of 0 costs nothing and is no quote
            price.performTextClearance()
            price.performTextInput("300")
            compose.waitForText("Costo: 7 Tokens")
            compose.onNodeWithText("Enviar").assertIsNotEnabled() // 7 tokens > 3
            price.performTextClearance()
            price.performTextInput("30")
            // A price of 30 costs 2 tokens, which fits the balance of 3, so sending is allowed and
            // leaves 1.
            compose.waitForText("Costo: 2 Tokens")
            compose.onNodeWithText("Enviar").assertIsEnabled().performClick()

            compose.waitForText("TU COTIZACIÓN:")
            // The card now shows the sent price next to the description.
            compose.onNode(hasText("Q30.0") and hasText(desc)).assertExists()
            compose.waitForText("1 XT")
            assertTrue(!compose.hasText("Enviar Cotización"))
            // The backend holds exactly one quote, at the typed price.
            val quotes = AppHost.backend.service(id)!!["quotes"].asJsonArray
            assertEquals(1, quotes.size())
            assertEquals(30.0, quotes[0].asJsonObject["price"].asDouble, 0.0)
            assertEquals(1, wallet(provider)["token_balance"].asInt)

            compose.waitUntil(15_000) { !compose.hasText("Cotización enviada con éxito") } // the snackbar covers the card
            compose.scrollTo("Retirar Cotización")
            // Sends the click action straight to the node rather than a touch at its bounds.
            compose.onNode(hasText("Retirar Cotización") and inCardOf(desc)).performSemanticsAction(SemanticsActions.OnClick)
            // Waits for the confirmation dialog, then confirms with Retirar.
            compose.waitForText("Retirar cotización")
            compose.onNodeWithText("Retirar").performClick()
            compose.waitUntil(15_000) { compose.hasText("Cotización retirada con éxito") }
            // The card offers a quote again once the withdrawal has gone through.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Ver y Cotizar") and inCardOf(desc)).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(0, AppHost.backend.service(id)!!["quotes"].asJsonArray.size())
        }
    }

    @Test
    fun aChosenCategoryThatARefreshLeavesWithoutJobsCanStillBeCleared() {
        AppHost.prepare()
        // With the 5 km radius set below, the request placed 0.0002° (about 22 m) north of this
        // fix falls within reach.
        AppHost.feedLocation(15.4708, -90.3711) // away from the other tests' requests
        val provider = AppHost.register("provider")
        // Sets the provider's service radius through the user endpoint.
        AppHost.backend.call("PUT", "user/${provider.id}", provider.token, JsonObject().apply { addProperty("service_radius", 5) })
        val desc = "Motor ${System.nanoTime() % 100000}"
        createService(AppHost.register("client"), 6, desc, 15.4710, -90.3711)
        AppHost.saveSession(provider)

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(desc)
            // The test expects category 6 to show as Mecánica general.
            compose.onNode(hasText("Mecánica general") and isSelectable()).performClick()
            // Removes the category on the backend while its chip is still selected.
            AppHost.backend.removeServiceType(6)
            // the next refresh, 15 s on the main looper's clock, brings the job without a category
            compose.waitUntil(20_000) {
                // Each poll feeds the same fix again and moves the main looper's clock 1 s, so the
                // 15 s refresh falls due within about 15 polls.
                AppHost.feedLocation(15.4708, -90.3711)
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
                compose.onAllNodes(hasText("Mecánica general") and isSelectable()).fetchSemanticsNodes().isEmpty()
            }
            // Todas clears the selection even though the selected chip is gone, and the request
            // shows again.
            compose.onNode(hasText("Todas") and isSelectable()).performClick()
            compose.waitForText(desc)
        }
    }

    /**
     * Matches nodes inside the clickable card whose text includes the given text.
     */
    private fun inCardOf(text: String): SemanticsMatcher = hasAnyAncestor(hasText(text) and hasClickAction())

    private fun wallet(account: AppHost.Account) =
        AppHost.backend.call("GET", "wallet", account.token, null).asJsonObject["wallet"].asJsonObject
}

/** Scrolls whichever list holds the text until it shows. */
internal fun ComposeTestRule.scrollTo(text: String) {
    // Several scrollable lists may be on screen. Each one is tried in turn, and a list lacking the
    // text throws, which runCatching turns into a failure so the next list is tried.
    waitUntil(15_000) {
        val lists = onAllNodes(hasScrollToNodeAction())
        // The full name picks the Compose matcher, since inside a ComposeTestRule extension
        // hasText(text) could resolve to AppHost's rule extension.
        lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(androidx.compose.ui.test.hasText(text)) }.isSuccess }
    }
}

/** A request made through the stand-in's API, as the client app makes it. */
internal fun createService(client: AppHost.Account, category: Int, description: String, lat: Double, lng: Double): Int {
    // Every request gets the address Calle de prueba; only category, description and position
    // vary.
    val body = JsonObject().apply {
        addProperty("service_category_id", category); addProperty("description", description)
        addProperty("address", "Calle de prueba"); addProperty("location_lat", lat); addProperty("location_lng", lng)
    }
    return AppHost.backend.call("POST", "services", client.token, body).asJsonObject["data"].asJsonObject["id"].asInt
}

/** The provider quotes through the API and the client accepts that quote. */
internal fun acceptQuoteFrom(provider: AppHost.Account, client: AppHost.Account, serviceId: Int, price: Double) {
    val quote = JsonObject().apply {
        addProperty("price", price)
        add("payment_methods", com.google.gson.JsonArray().apply { add("cash") })
    }
    // The quote reply carries its id at the top level, not under data.
    val quoteId = AppHost.backend.call("POST", "services/$serviceId/quote", provider.token, quote).asJsonObject["id"].asInt
    // The client accepts the quote with no request body.
    AppHost.backend.call("PUT", "services/$serviceId/quote/$quoteId/accept", client.token, null)
}
