/*
 * Tests recurring services end to end: setting one up after rating a finished service, listing,
 * pausing and resuming from the drawer, the empty list, and confirming or skipping a reminder.
 * Setup goes straight to the backend with account tokens. Then the activity is launched, normally
 * or with reminder extras, and the results are read back from the backend. Changes the server
 * makes while a screen is open only reach the app after nextPoll moves the main looper past its
 * polling pause.
 */
package com.garteren.onroad.client

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.garteren.onroad.MainActivity
import com.garteren.onroad.testing.AppHost
import com.garteren.onroad.testing.AppHost.waitForText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import java.time.Duration
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 8: recurring services (set up, list, pause/resume, confirm or skip a reminder). */
@RunWith(RobolectricTestRunner::class)
class RecurringServicesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val settle = AppHost.settle()

    /**
     * Reads AppHost.backend on every access instead of keeping the value from construction.
     */
    private val backend get() = AppHost.backend

    /**
     * Numbers and strings become properties, and lists become arrays of strings. A list element
     * that is not a String throws on the cast, and values of any other type are left out.
     */
    private fun json(vararg pairs: Pair<String, Any>) = JsonObject().apply {
        pairs.forEach { (k, v) ->
            when (v) {
                is Number -> addProperty(k, v); is String -> addProperty(k, v)
                is List<*> -> add(k, JsonArray().apply { v.forEach { add(it as String) } })
            }
        }
    }

    /** The app's next poll: Android's clock moves past the view model's 12 s pause. */
    private fun nextPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))

    /**
     * The schedules are the array under data in the answer to GET recurring.
     */
    private fun schedules(me: AppHost.Account) =
        backend.call("GET", "recurring", me.token, null).asJsonObject["data"].asJsonArray.map { it.asJsonObject }

    /**
     * A monthly schedule of category 8 starting on the given date; the schedule's id comes from
     * data.id.
     */
    private fun schedule(me: AppHost.Account, date: String): Int =
        backend.call("POST", "recurring", me.token, json(
            "service_category_id" to 8, "address" to "Km 15 Carretera a El Salvador", "location_lat" to 14.55,
            "location_lng" to -90.45, "frequency" to "monthly", "next_service_date" to date
        )).asJsonObject["data"].asJsonObject["id"].asInt

    /**
     * Saves the session, then launches with notification_type set to recurring_reminder and the
     * schedule's id passed as a string in service_id.
     */
    private fun reminder(me: AppHost.Account, id: Int): ActivityScenario<MainActivity> {
        AppHost.saveSession(me)
        return ActivityScenario.launch(Intent(AppHost.app, MainActivity::class.java)
            .putExtra("notification_type", "recurring_reminder").putExtra("service_id", id.toString()))
    }

    @Test
    fun setUpRecurringServiceAfterRating() {
        AppHost.prepare()
        val me = AppHost.register("client", "Raúl Cliente")
        val p = AppHost.register("provider", "Lavados Luis")
        backend.credit(p.id, 10)
        val id = backend.call("POST", "services", me.token, json(
            "service_category_id" to 8, "description" to "Lavar el carro", "address" to "6a Avenida 10-20, Zona 1",
            "location_lat" to 14.6349, "location_lng" to -90.5069
        )).asJsonObject["data"].asJsonObject["id"].asInt
        // The provider quotes 20, the client accepts, and the job moves to in_progress, so the app
        // opens on the running service.
        val q = backend.call("POST", "services/$id/quote", p.token, json("price" to 20.0, "payment_methods" to listOf("Efectivo")))
        backend.call("PUT", "services/$id/quote/${q.asJsonObject["id"].asInt}/accept", me.token, null)
        backend.call("PUT", "services/$id", p.token, json("status" to "in_progress"))
        AppHost.saveSession(me)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("EN SERVICIO")
            // Completed after the screen is up, so nextPoll is needed before the app notices and
            // asks for a rating.
            backend.call("PUT", "services/$id", p.token, json("status" to "completed"))
            nextPoll()
            compose.waitForText("Califica el servicio")
            compose.onNodeWithContentDescription("5 estrellas").performClick()
            compose.onNodeWithText("ENVIAR CALIFICACIÓN").performClick()
            compose.waitForText("¿Programar este servicio?")
            compose.onNodeWithText("Semanal").performClick()
            compose.onNodeWithText("PROGRAMAR").performClick()
            compose.waitForText("Hola, Raúl Cliente")

            // The schedule keeps the provider who did the job as preferred, along with the
            // service's address and the weekly frequency chosen; the rating of 5 is stored too.
            val held = schedules(me).single()
            assertEquals(8, held["service_category_id"].asInt)
            assertEquals(p.id, held["preferred_provider_id"].asInt)
            assertEquals("6a Avenida 10-20, Zona 1", held["address"].asString)
            assertEquals(14.6349, held["location_lat"].asDouble, 1e-4)
            assertEquals("weekly", held["frequency"].asString)
            assertEquals(5, backend.service(id)["rating"].asInt)
        }
    }

    @Test
    fun listPauseAndResumeFromDrawer() {
        AppHost.prepare()
        val me = AppHost.register("client")
        val id = schedule(me, "2030-01-15")
        AppHost.saveSession(me)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Cambio de llanta")
            compose.onNodeWithContentDescription("Menú").performClick()
            compose.onNodeWithText("Viajes recurrentes").performClick()
            compose.waitForText("Lavado a domicilio")
            compose.onNodeWithText("Frecuencia: Mensual").assertExists()
            compose.onNodeWithText("Próximo servicio: 2030-01-15").assertExists()
            compose.onNodeWithText("Activo").assertExists()

            // onNode requires a single match, so the schedule's switch must be the only toggleable
            // node.
            compose.onNode(isToggleable()).performClick()
            compose.waitForText("Pausado")
            // Each toggle must change the status on the server, not only the label.
            assertEquals("paused", schedules(me).single { it["id"].asInt == id }["status"].asString)
            compose.onNode(isToggleable()).performClick()
            compose.waitForText("Activo")
            assertEquals("active", schedules(me).single { it["id"].asInt == id }["status"].asString)
        }
    }

    @Test
    fun emptyListSaysSo() {
        AppHost.prepare()
        val me = AppHost.register("client")
        AppHost.saveSession(me)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Cambio de llanta")
            compose.onNodeWithContentDescription("Menú").performClick()
            compose.onNodeWithText("Viajes recurrentes").performClick()
            compose.waitForText("No tienes servicios recurrentes")
        }
    }

    @Test
    fun confirmReminderOpensTheNewRequest() {
        AppHost.prepare()
        val me = AppHost.register("client")
        val id = schedule(me, "2030-02-01")
        reminder(me, id).use {
            // A 20 s limit gives the reminder screen extra time to load the schedule.
            compose.waitForText("Tu servicio programado está por llegar", timeout = 20_000)
            compose.onNodeWithText("CONFIRMAR SERVICIO").performClick()
            compose.waitForText("BUSCANDO PROVEEDOR")
            compose.onNodeWithText("Servicio recurrente: Lavado a domicilio").assertExists()
            val created = backend.call("GET", "services", me.token, null).asJsonArray.single().asJsonObject
            assertEquals(8, created["service_category_id"].asInt)
            // Confirming creates one request of the schedule's category and moves the monthly
            // schedule's next date one month on.
            assertEquals("2030-03-01", schedules(me).single()["next_service_date"].asString)
        }
    }

    @Test
    fun skipReminderCycle() {
        AppHost.prepare()
        val me = AppHost.register("client", "Teresa Cliente")
        val id = schedule(me, "2030-02-01")
        reminder(me, id).use {
            compose.waitForText("Omitir este ciclo", timeout = 20_000)
            compose.onNodeWithText("Omitir este ciclo").performClick()
            compose.waitForText("Hola, Teresa Cliente")
            // Skipping marks the schedule skipped and creates no request.
            assertEquals("skipped", schedules(me).single()["status"].asString)
            assertEquals(0, backend.call("GET", "services", me.token, null).asJsonArray.size())
        }
    }
}
