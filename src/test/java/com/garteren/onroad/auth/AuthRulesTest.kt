/*
 * Tests, without the UI, the pieces that decide sign-in outcomes. AuthErrorMapper turns a
 * UiState.Error into a field or general error. BaseRepository.safeApiCall turns responses and
 * exceptions into UiState.Error. AuthAuthenticator raises a logout only for 401s outside the auth
 * endpoints. The authenticator test collects SessionManager's logout flow on the main dispatcher,
 * so it idles Robolectric's main looper after each step before counting events.
 */
package com.garteren.onroad.auth

import android.os.Looper
import com.garteren.onroad.data.api.AuthAuthenticator
import com.garteren.onroad.data.manager.SessionManager
import com.garteren.onroad.data.repository.BaseRepository
import com.garteren.onroad.testing.AppHost
import com.garteren.onroad.utils.AuthError
import com.garteren.onroad.utils.AuthErrorMapper
import com.garteren.onroad.utils.AuthField
import com.garteren.onroad.utils.DataStoreManager
import com.garteren.onroad.utils.UiState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules sign-in rests on: error classification, the repositories' error paths, the 401 handling. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {

    @Test
    fun authErrorMapperClassifiesByCodeAndKeywords() {
        // The mapper is checked on both code and message. A 401 goes to the password field, and a
        // 422 message goes to whichever field it mentions. A no-connection message with no code
        // becomes a general error that can be retried.
        assertEquals(
            AuthError.FieldError(AuthField.PASSWORD, "Credenciales inválidas"),
            AuthErrorMapper.map(UiState.Error("Invalid login details", 401))
        )
        assertEquals(
            AuthError.FieldError(AuthField.EMAIL, "Este correo electrónico ya está registrado"),
            AuthErrorMapper.map(UiState.Error("The email has already been taken.", 422))
        )
        assertEquals(
            AuthError.FieldError(AuthField.PASSWORD, "La contraseña es obligatoria"),
            AuthErrorMapper.map(UiState.Error("The password field is required.", 422))
        )
        assertEquals(
            AuthError.GeneralError("Error de conexión. Por favor, intenta de nuevo.", canRetry = true),
            AuthErrorMapper.map(UiState.Error("Sin conexión a internet"))
        )
    }

    @Test
    fun safeApiCallKeepsTheServerMessageElseTheCodeAndReportsNoConnection() = runBlocking {
        // An anonymous subclass is enough, since only safeApiCall is exercised.
        val repository = object : BaseRepository() {}
        val json = "application/json".toMediaType()
        assertEquals(
            UiState.Error("The email field is required.", 422),
            repository.safeApiCall<Any> {
                retrofit2.Response.error(422, """{"message":"The email field is required."}""".toResponseBody(json))
            }
        )
        // A non-JSON body yields no server message, so the text falls back to one built from the
        // status code.
        assertEquals(
            UiState.Error("Error del servidor: 500", 500),
            repository.safeApiCall<Any> { retrofit2.Response.error(500, "<html>oops</html>".toResponseBody(null)) }
        )
        assertEquals(
            UiState.Error("Sin conexión a internet"),
            repository.safeApiCall<Any> { throw IOException("unreachable") }
        )
    }

    @Test
    fun a401LogsOutExceptOnTheAuthPaths() {
        val store = DataStoreManager(AppHost.app)
        AppHost.onStore { saveToken("a-session") }
        val session = SessionManager(store)
        session.markSessionEstablished("a-session")
        val events = mutableListOf<Unit>()
        // The collector starts only when the main looper runs, which is why the looper is idled
        // right after.
        CoroutineScope(Dispatchers.Main).launch { session.logoutEvent.collect { events += it } }
        shadowOf(Looper.getMainLooper()).idle()
        val authenticator = AuthAuthenticator(session)

        // A 401 from login, register or refresh-token returns no retried request and emits no
        // logout.
        for (path in listOf("login", "register", "refresh-token")) {
            assertNull(authenticator.authenticate(null, unauthorized(path)))
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, events.size)

        // Any other path, here services, also returns null but emits exactly one logout.
        assertNull(authenticator.authenticate(null, unauthorized("services")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, events.size)
        // The logout clears the stored session on the main thread: let it finish.
        while (runBlocking { store.getTokenValue() } != null) shadowOf(Looper.getMainLooper()).idle()
    }

    private fun unauthorized(path: String) = Response.Builder()
        .request(Request.Builder().url("http://127.0.0.1/api/$path").build())
        .protocol(Protocol.HTTP_1_1).code(401).message("Unauthorized").build()
}
