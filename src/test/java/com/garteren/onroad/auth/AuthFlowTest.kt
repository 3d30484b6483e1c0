/*
 * Drives sign-in, registration, role choice and logout end to end through MainActivity under
 * Robolectric, using accounts created with AppHost.register. Each test calls AppHost.prepare
 * first, then either logs in through the form or seeds a session with AppHost.saveSession before
 * launching. Token checks read DataStoreManager directly and poll until logout has cleared it. A
 * second launch within the same test shows what survives a restart.
 */
package com.garteren.onroad.auth

import android.Manifest
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.garteren.onroad.MainActivity
import com.garteren.onroad.testing.AppHost
import com.garteren.onroad.testing.AppHost.waitForText
import com.garteren.onroad.utils.DataStoreManager
import com.garteren.onroad.testing.AppHost.hasText
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val settle = AppHost.settle()

    /**
     * These texts appear on only one of the two dashboards, so finding one tells which dashboard a
     * launch reached.
     */
    private val clientHome = "¿Qué servicio necesitas hoy?"
    private val providerHome = "Disponibles"

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * The fields are cleared first because the same form is reused for several attempts within one
     * launch. Without clearing, each new input would be appended to the previous text.
     */
    private fun logIn(email: String, password: String) {
        compose.waitForText("Iniciar Sesión")
        compose.onNodeWithText("Correo Electrónico").performTextClearance()
        compose.onNodeWithText("Correo Electrónico").performTextInput(email)
        compose.onNodeWithText("Contraseña").performTextClearance()
        compose.onNodeWithText("Contraseña").performTextInput(password)
        compose.onNodeWithText("Iniciar Sesión").performClick()
    }

    /**
     * Reads the persisted token straight from storage, blocking the test thread. A null result
     * means the session is gone.
     */
    private fun storedToken() = runBlocking { DataStoreManager(AppHost.app).getTokenValue() }

    @Test
    fun loggingInLandsOnTheRoleDashboardAndAStartAgainStaysThere() {
        AppHost.prepare()
        val provider = AppHost.register("provider")
        launch().use {
            logIn(provider.email, "secreto123")
            compose.waitForText(providerHome)
        }
        // A fresh launch with the stored session must go straight to the provider dashboard, not
        // back to login.
        launch().use { compose.waitForText(providerHome) }
    }

    @Test
    fun wrongPasswordAndMissingEmailShowUnderTheirFieldsThenAClientLogsIn() {
        AppHost.prepare()
        val client = AppHost.register("client", "Lucía Login")
        launch().use {
            logIn(client.email, "equivocada")
            // The 401 for bad credentials must appear as this message.
            compose.waitForText("Credenciales inválidas")
            logIn("", "secreto123")
            compose.waitForText("El correo electrónico es obligatorio")
            logIn(client.email, "secreto123")
            compose.waitForText("Hola, Lucía Login")
            compose.waitForText("Cambio de llanta")
        }
    }

    @Test
    fun aClientWhoRegistersSeesHisDashboardAndAfterHisLogoutTheNextClientSeesOnlyHis() {
        AppHost.prepare()
        // This second client is registered in advance, so that after the new client logs out, a
        // different client can log in within the same launch.
        val next = AppHost.register("client", "Bruno Siguiente")
        launch().use {
            compose.waitForText("Iniciar Sesión")
            compose.onNodeWithText("¿No tienes cuenta? Regístrate").performClick()
            compose.waitForText("Crear Cuenta")
            compose.onNodeWithText("Nombre Completo").performTextInput("Marta Nueva")
            // nanoTime makes each email unique, so this registration never collides with an
            // existing account.
            compose.onNodeWithText("Correo Electrónico").performTextInput("marta${System.nanoTime()}@example.com")
            compose.onNodeWithText("País").performClick()
            compose.waitForText("Guatemala")
            compose.onNodeWithText("Guatemala").performClick()
            compose.onNodeWithText("Contraseña").performScrollTo().performTextInput("secreto123")
            compose.onNodeWithText("Confirmar Contraseña").performScrollTo().performTextInput("secreto123")
            // onNode requires exactly one match, so the form has a single toggleable node, and it
            // must be checked before submitting.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.onNodeWithText("Registrarme como Cliente").performScrollTo().performClick()
            compose.waitForText("Hola, Marta Nueva")
            compose.waitForText("Cambio de llanta")

            compose.onNodeWithContentDescription("Menú").performClick()
            compose.onNodeWithText("Cerrar sesión").performClick()
            compose.waitForText("Iniciar Sesión")
            // Logout clears storage asynchronously, so the test waits for the token to disappear
            // before the next login.
            compose.waitUntil(5_000) { storedToken() == null }
            logIn(next.email, "secreto123")
            compose.waitForText("Hola, Bruno Siguiente")
            compose.onNodeWithContentDescription("Menú").performClick()
            compose.waitForText(next.email)
            // Only the second client's data may be on screen. The first client's name appearing
            // anywhere would mean state carried over across the logout.
            assertFalse(compose.hasText("Marta Nueva", substring = true))
        }
    }

    @Test
    fun registeringAsProviderLandsOnTheProviderDashboard() {
        AppHost.prepare()
        // An email that is already registered, used to provoke the duplicate-email error later.
        val taken = AppHost.register("client")
        launch().use {
            compose.waitForText("Iniciar Sesión")
            compose.onNodeWithText("¿No tienes cuenta? Regístrate").performClick()
            compose.waitForText("Crear Cuenta")
            compose.onNodeWithText("Nombre Completo").performTextInput("Pedro Grúas")
            compose.onNodeWithText("Correo Electrónico").performTextInput(taken.email)
            compose.onNodeWithText("País").performClick()
            compose.waitForText("Guatemala")
            compose.onNodeWithText("Guatemala").performClick()
            compose.onNodeWithText("Contraseña").performScrollTo().performTextInput("secreto123")
            compose.onNodeWithText("Confirmar Contraseña").performScrollTo().performTextInput("otra123")
            compose.onNodeWithText("Proveedor").performScrollTo().performClick()
            compose.onNode(isToggleable()).performScrollTo().performClick()
            // A mismatched confirmation shows its message immediately and disables the submit
            // button.
            compose.onNodeWithText("Las contraseñas no coinciden").assertExists()
            compose.onNodeWithText("Registrarme como Proveedor").performScrollTo().assertIsNotEnabled()
            // The keyboard's Done sends no more than the button would: no answer about the email comes.
            compose.onNodeWithText("Confirmar Contraseña").performImeAction()
            // Here a throw from waitForText is the expected outcome, so a successful wait fails
            // the test.
            assertFalse(runCatching { compose.waitForText("Este correo electrónico ya está registrado", 2_000) }.isSuccess)

            compose.onNodeWithText("Confirmar Contraseña").performScrollTo().performTextClearance()
            compose.onNodeWithText("Confirmar Contraseña").performTextInput("secreto123")
            compose.onNodeWithText("Registrarme como Proveedor").performScrollTo().assertIsEnabled().performClick()
            // Only once the passwords match does the request reach the server, which answers that
            // the email is taken.
            compose.waitForText("Este correo electrónico ya está registrado")

            // The email field now holds the taken address as its text, so it is found by that
            // text.
            compose.onNodeWithText(taken.email).performScrollTo().performTextClearance()
            compose.onNodeWithText("Correo Electrónico").performTextInput("pedro${System.nanoTime()}@example.com")
            compose.onNodeWithText("Registrarme como Proveedor").performScrollTo().performClick()
            compose.waitForText(providerHome)
        }
    }

    @Test
    fun choosingARoleOpensThatDashboard() {
        AppHost.prepare()
        AppHost.saveSession(AppHost.register("client"))
        launch().use { scenario ->
            compose.waitForText(clientHome)
            // Emits the route name on the activity's navigation flow, which opens the role screen
            // without going through the UI.
            scenario.onActivity { it._navigationEvents.tryEmit("role_selection") }
            compose.waitForText("¿Cómo quieres usar Acme Ruta?")
            compose.onNodeWithText("Proveedor").performClick()
            compose.waitForText(providerHome)
        }
    }

    @Test
    fun loggingOutFromEachDrawerClearsTheSession() {
        AppHost.prepare()
        AppHost.saveSession(AppHost.register("client"))
        launch().use {
            compose.waitForText(clientHome)
            compose.onNodeWithContentDescription("Menú").performClick()
            compose.onNodeWithText("Cerrar sesión").performClick()
            compose.waitForText("Iniciar Sesión")
        }
        // The token check runs after the scenario has closed. A fresh launch must then land on
        // login.
        compose.waitUntil(5_000) { storedToken() == null }
        launch().use { compose.waitForText("Iniciar Sesión") }

        AppHost.saveSession(AppHost.register("provider"))
        launch().use {
            compose.waitForText(providerHome)
            // The provider dashboard uses a different content description for its menu button and
            // a different label for logout.
            compose.onNodeWithContentDescription("Abrir menú").performClick()
            compose.onNodeWithText("Logout").performClick()
            compose.waitForText("Iniciar Sesión")
        }
        compose.waitUntil(5_000) { storedToken() == null }

        AppHost.saveSession(AppHost.register("provider"))
        launch().use {
            compose.waitForText(providerHome)
            compose.onNodeWithText("Billetera").performClick()
            compose.waitForText("Balance disponible")
            // the top bar's menu button, at its top left corner
            val menu = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
                .first { it.boundsInRoot.left < 60f && it.boundsInRoot.top < 60f }.id
            // Targets exactly the node picked above, matched by its semantics id.
            compose.onNode(SemanticsMatcher("menu") { it.id == menu }).performClick()
            compose.onNodeWithText("Logout").performClick()
            compose.waitForText("Iniciar Sesión")
        }
        compose.waitUntil(5_000) { storedToken() == null }
    }

    @Test
    fun aTokenTheServerNoLongerKnowsLogsOut() {
        AppHost.prepare()
        val client = AppHost.register("client")
        AppHost.saveSession(client)
        launch().use {
            compose.waitForText(clientHome)
            // Revokes the token on the server without the app knowing. The app finds out only on
            // its next request.
            AppHost.backend.call("POST", "logout", client.token, null)
            // the main looper's clock moves on until the dashboard's next poll meets the 401
            compose.waitUntil(40_000) {
                // Each check moves the main looper on by 500 ms, so delayed poll work runs without
                // real waiting.
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
                compose.hasText("Iniciar Sesión")
            }
        }
        compose.waitUntil(5_000) { storedToken() == null }
    }

    @Test
    fun notificationPermissionIsAskedOnlyWhenNotGranted() {
        AppHost.prepare()
        // The first launch must not request any permission.
        launch().use { scenario ->
            scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        }
        // After this permission is denied on the application, the next launch must request exactly
        // that one permission.
        shadowOf(AppHost.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch().use { scenario ->
            scenario.onActivity {
                val request = shadowOf(it).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            }
        }
    }
}
