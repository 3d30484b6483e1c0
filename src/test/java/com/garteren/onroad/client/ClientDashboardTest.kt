/*
 * Drives MainActivity under Robolectric to check the client dashboard: greeting, service types,
 * drawer and bottom bar, sending a request from the device location or a searched address, server
 * refusals, failed loads with retry, and which request is followed at start. Most tests call
 * AppHost in this order: prepare, register an account, save its session, launch the activity. They
 * then read back what the backend actually stored. Two tests skip the backend: they build an
 * ApiService on an OkHttp client whose interceptor answers every call with one fixed JSON body,
 * and drive DashboardViewModel or ServiceRepository directly. Each failNext is armed just before
 * the call it should meet.
 */
package com.garteren.onroad.client

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.garteren.onroad.data.manager.SessionManager
import com.garteren.onroad.data.repository.ProfileRepository
import com.garteren.onroad.utils.DataStoreManager
import com.garteren.onroad.utils.LocationHelper
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.Dispatcher
import org.robolectric.shadows.ShadowLooper
import com.garteren.onroad.ui.client.DashboardViewModel
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.garteren.onroad.MainActivity
import com.garteren.onroad.data.api.ApiService
import com.garteren.onroad.data.repository.ServiceRepository
import com.garteren.onroad.testing.AppHost
import com.garteren.onroad.testing.AppHost.hasText
import com.garteren.onroad.testing.AppHost.waitForText
import com.garteren.onroad.utils.UiState
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import stubs.maps.ShadowGoogleMap
import stubs.maps.ShadowMapView
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The geocoding server's answer for the app's own Geocoder: Robolectric keeps the addresses per
 * Geocoder instance, so they go to the one in the activity's DashboardViewModel.
 */
internal fun ActivityScenario<MainActivity>.feedGeocoder(lat: Double, lng: Double, line: String) = onActivity { activity ->
    AppHost.feedGeocoder(ViewModelProvider(activity)[DashboardViewModel::class.java].locationHelper, lat, lng, line)
}

/** Issue 6: the client's dashboard and requesting a service. */
@RunWith(RobolectricTestRunner::class)
class ClientDashboardTest {
    /**
     * An empty compose rule launches nothing; each test starts the activity through
     * ActivityScenario, and the rule only finds and acts on its nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val settle = AppHost.settle()

    /**
     * Reads the account's requests from the backend with its token, so the assertions check what
     * the server holds rather than what the screen shows.
     */
    private fun myRequests(me: AppHost.Account): JsonArray =
        AppHost.backend.call("GET", "services", me.token, null).asJsonArray

    /**
     * Creates a request on the server before the app starts and returns the id found at data.id in
     * the response.
     */
    private fun createRequest(me: AppHost.Account, type: Int, description: String): Int {
        val body = JsonObject().apply {
            addProperty("service_category_id", type); addProperty("description", description)
            addProperty("address", "6a Avenida 10-20, Zona 1"); addProperty("location_lat", 14.6349); addProperty("location_lng", -90.5069)
        }
        return AppHost.backend.call("POST", "services", me.token, body).asJsonObject["data"].asJsonObject["id"].asInt
    }

    /**
     * The camera target of the most recently created map, read through its shadow; it tells when
     * picking a suggestion has moved the map.
     */
    private fun mapCenter() =
        Shadow.extract<ShadowGoogleMap>(ShadowMapView.lastMap).position.target

    @Test
    fun dashboardShowsGreetingServiceTypesDrawerAndBottomBar() {
        AppHost.prepare()
        val me = AppHost.register("client", "Ana Cliente")
        AppHost.saveSession(me)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Hola, Ana Cliente")
            compose.waitForText("Cambio de llanta")
            compose.onNodeWithText("Batería").assertExists()
            listOf("Inicio", "Historial", "Billetera", "Perfil").forEach { compose.onNodeWithText(it).assertExists() }

            // The drawer's entries only exist once it is open, so the test waits for the account's
            // email before checking them.
            compose.onNodeWithContentDescription("Menú").performClick()
            compose.waitForText(me.email)
            compose.onNodeWithText("Ana Cliente").assertExists()
            compose.onNodeWithText("Mi perfil").assertExists()
            compose.onNodeWithText("Viajes recurrentes").assertExists()
            compose.onNodeWithText("Cerrar sesión").assertExists()
        }
    }

    @Test
    fun requestServiceFromDeviceLocation() {
        AppHost.prepare()
        val me = AppHost.register("client")
        AppHost.saveSession(me)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Cambio de llanta")
            // Fed before the type is clicked, so the address lookup made when the request form
            // opens resolves to this line.
            it.feedGeocoder(14.6349, -90.5069, "6a Avenida 10-20, Zona 1, Ciudad de Guatemala")
            compose.onNodeWithText("Cambio de llanta").performClick()
            compose.waitForText("6a Avenida 10-20, Zona 1, Ciudad de Guatemala")
            // With no description the request is not sent.
            compose.onNodeWithText("Confirmar").assertIsNotEnabled()
            // Besides the disabled button, nothing reached the server.
            assertEquals(0, myRequests(me).size())

            // The description field is the node that accepts text input and shows the hint text.
            compose.onNode(hasSetTextAction() and hasText("Describe el problema")).performTextInput("Llanta ponchada")
            compose.onNodeWithText("Confirmar").performClick()
            compose.waitForText("BUSCANDO PROVEEDOR")
            compose.onNodeWithText("Llanta ponchada").assertExists()

            // single() also proves exactly one request was sent; the type clicked arrives as
            // category 1.
            val sent = myRequests(me).single().asJsonObject
            assertEquals(1, sent["service_category_id"].asInt)
            assertEquals("Llanta ponchada", sent["description"].asString)
            assertEquals("6a Avenida 10-20, Zona 1, Ciudad de Guatemala", sent["address"].asString)
            assertEquals(14.6349, sent["location_lat"].asDouble, 1e-4)
            assertEquals(-90.5069, sent["location_lng"].asDouble, 1e-4)
        }
    }

    @Test
    fun aRequestTheServerRefusesShowsItsMessageAndAnAnswerWithoutTheRequestCountsAsSent() {
        AppHost.prepare()
        val me = AppHost.register("client")
        AppHost.saveSession(me)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Cambio de llanta")
            compose.onNodeWithText("Cambio de llanta").performClick()
            compose.onNode(hasSetTextAction() and hasText("Describe el problema")).performTextInput("Llanta ponchada")
            // Arms one refusal of the next POST to services with status 422; the app must show the
            // server's message, and nothing is stored.
            AppHost.backend.failNext("POST", "services", 422, "The address field is required.")
            compose.onNodeWithText("Confirmar").performClick()
            compose.waitForText("The address field is required.")
            assertEquals(0, myRequests(me).size())

            // A 201 answer carrying only a message; the app must still treat the request as sent,
            // as the searching screen and the Success state show.
            AppHost.backend.failNext("POST", "services", 201, "Creada")
            compose.onNodeWithText("Confirmar").performClick()
            compose.waitForText("BUSCANDO PROVEEDOR")
            // The same ViewModelProvider returns the instance the screen used, so its state is the
            // one checked.
            it.onActivity { a ->
                assertTrue(ViewModelProvider(a)[DashboardViewModel::class.java].createRequestState.value is UiState.Success)
            }
        }
    }

    @Test
    fun aFailedLoadOfTheActiveRequestShowsTheErrorAndLoadsAgain() {
        AppHost.prepare()
        AppHost.saveSession(AppHost.register("client", "Eva Reintento"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Hola, Eva Reintento")
            // Armed after the greeting has appeared, so the first fetch succeeds and only a later
            // poll meets the 503.
            AppHost.backend.failNext("GET", "services", 503, "Servicio no disponible")
            // the next poll, 12 s on the main looper's clock, meets the fault
            compose.waitUntil(15_000) {
                // Each pass moves the looper's clock 1 s, so after about 12 passes the poll falls
                // due; the 15 000 ms limit is wall-clock time.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
                compose.hasText("Servicio no disponible")
            }
            // Retry must load again; the greeting coming back shows the dashboard recovered.
            compose.onNodeWithText("Reintentar").performClick()
            compose.waitForText("Hola, Eva Reintento")
        }
    }

    /** An active request found at start opens its screen once, also when the poll answers before the first fetch. */
    @Test
    fun anActiveRequestFoundAtStartOpensItsScreenOnce() {
        // Only a token is stored and no account is registered: every call is answered by the
        // interceptor below.
        AppHost.onStore { saveToken("a-session") }
        val held = mutableListOf<Runnable>() // the app's calls, answered in the order the test picks
        // An executor that never runs anything: OkHttp's queued calls land in held, and the test
        // decides when and in what order each completes.
        val executor = object : AbstractExecutorService() {
            override fun execute(command: Runnable) { held += command }
            override fun shutdown() {}
            override fun shutdownNow() = mutableListOf<Runnable>()
            override fun isShutdown() = false
            override fun isTerminated() = false
            override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
        }
        // One open request with id 7; every call, whatever its path, gets this same body.
        val body = """[{"id":7,"status":"open","description":"Grúa","address":"Zona 1","location_lat":"14.6","location_lng":"-90.5"}]"""
        // Dispatcher(executor) sends enqueued calls to held, and the interceptor answers them
        // without any network.
        val client = OkHttpClient.Builder().dispatcher(Dispatcher(executor)).addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(body.toResponseBody("application/json".toMediaType())).build()
        }.build()
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1/api/").client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
        // Built by hand with this api, so its start-up calls go through held.
        val model = DashboardViewModel(
            ServiceRepository(api), ProfileRepository(api), LocationHelper(AppHost.app), SessionManager(DataStoreManager(AppHost.app))
        )
        val routes = mutableListOf<String>()
        // Started before any held call runs, so the test observes every route the model emits.
        CoroutineScope(Dispatchers.Main).launch { model.navigationEvent.collect { routes += it } }
        // profile, first fetch, poll, service types
        repeat(500) { if (held.size < 4) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
        assertEquals(4, held.size)
        // Reversed, the answers run service types, poll, first fetch, profile. The poll therefore
        // answers before the first fetch, and both name request 7.
        held.reversed().forEach { it.run() }
        // Runs the work the answers posted to the main thread.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Two answers named request 7, yet the screen must open exactly once.
        assertEquals(listOf("active_service/7"), routes)
        // No ViewModelProvider owns this model, so nothing clears it; cancelling its scope stops
        // the polling.
        model.viewModelScope.cancel()
    }

    @Test
    fun failedServiceTypesLoadAgainOnRetry() {
        AppHost.prepare()
        AppHost.saveSession(AppHost.register("client"))
        // Armed before launch, so the very first fetch of the service types fails.
        AppHost.backend.failNext("GET", "services-list", 503, "Servicio no disponible")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Servicio no disponible")
            compose.onNodeWithText("Reintentar").performClick()
            compose.waitForText("Cambio de llanta")
        }
    }

    @Test
    fun requestServiceAtSearchedAddress() {
        AppHost.prepare()
        val me = AppHost.register("client")
        AppHost.saveSession(me)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Batería")
            it.feedGeocoder(14.6349, -90.5069, "6a Avenida 10-20, Zona 1, Ciudad de Guatemala")
            compose.onNodeWithText("Batería").performClick()
            compose.waitForText("6a Avenida 10-20, Zona 1, Ciudad de Guatemala")
            // Lets the first lookup settle before the geocoder is given a second place.
            compose.waitForIdle()
            // The geocoding server now knows the place the client types.
            it.feedGeocoder(14.5890, -90.5510, "Calzada Roosevelt 22-43, Zona 11")
            // Replaces the prefilled address with a search phrase; the matching suggestion must
            // appear and be picked.
            compose.onNode(hasSetTextAction() and hasText("Dirección")).performTextReplacement("Calzada Roosevelt")
            compose.waitForText("Calzada Roosevelt 22-43, Zona 11")
            compose.onNodeWithText("Calzada Roosevelt 22-43, Zona 11").performClick()
            compose.onNode(hasSetTextAction() and hasText("Describe el problema")).performTextInput("No arranca")
            // Waits for the map to move to the picked latitude, so Confirmar sends the searched
            // coordinates.
            compose.waitUntil(5_000) { Math.abs(mapCenter().latitude - 14.5890) < 1e-4 }
            compose.onNodeWithText("Confirmar").performClick()
            compose.waitForText("BUSCANDO PROVEEDOR")

            val sent = myRequests(me).single().asJsonObject
            // Batería arrives as category 2, with the searched address and its coordinates.
            assertEquals(2, sent["service_category_id"].asInt)
            assertEquals("Calzada Roosevelt 22-43, Zona 11", sent["address"].asString)
            assertEquals(14.5890, sent["location_lat"].asDouble, 1e-4)
            assertEquals(-90.5510, sent["location_lng"].asDouble, 1e-4)
        }
    }

    /** The active-request choice at start: the newest request that is not cancelled is followed. */
    @Test
    fun startFollowsNewestRequestThatIsNotCancelled() {
        AppHost.prepare()
        val me = AppHost.register("client")
        // The older request stays open; the newer one is cancelled on the server, so the app must
        // follow the older one.
        createRequest(me, 3, "Sin gasolina")
        val cancelled = createRequest(me, 1, "Choque leve")
        AppHost.backend.call("PUT", "services/$cancelled", me.token, JsonObject().apply { addProperty("status", "cancelled") })
        AppHost.saveSession(me)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("BUSCANDO PROVEEDOR")
            compose.onNodeWithText("Sin gasolina").assertExists()
            // AppHost's hasText returns a Boolean, so its absence is asserted directly.
            assertTrue(!compose.hasText("Choque leve"))
        }
    }

    /** ServiceRepository.parseServiceList takes a bare array and a wrapped list alike. */
    @Test
    fun serviceListParsesBareArrayAndWrappedList() = runBlocking {
        // The coordinates come as strings; latDouble must turn them into numbers, and provider_id
        // must map to providerId.
        val item = """{"id":7,"status":"completed","description":"Grúa","address":"Zona 1","location_lat":"14.6","location_lng":"-90.5","provider_id":3}"""
        // The same item arrives first as a bare array, then inside an object with success, data
        // and current_page.
        for (body in listOf("[$item]", """{"success":true,"data":[$item],"current_page":1}""")) {
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(body.toResponseBody("application/json".toMediaType())).build()
            }.build()
            val api = Retrofit.Builder().baseUrl("http://127.0.0.1/api/").client(client)
                .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
            // getHistory runs the parsing; if it gives anything other than Success, the cast fails
            // the test.
            val result = ServiceRepository(api).getHistory()
            val list = (result as UiState.Success).data
            assertEquals(listOf(7), list.map { it.id })
            assertEquals(14.6, list[0].latDouble, 1e-9)
            assertEquals(3, list[0].providerId)
        }
    }
}
