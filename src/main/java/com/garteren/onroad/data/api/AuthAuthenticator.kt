/*
 * Hooks into OkHttp's handling of 401 replies and never retries. A 401 from a path other than
 * login, register or refresh-token asks SessionManager to log out.
 */
package com.garteren.onroad.data.api

import com.garteren.onroad.data.manager.SessionManager
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

@Singleton
class AuthAuthenticator @Inject constructor(
    private val sessionManager: SessionManager
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // Only handle 401 - Unauthorized
        if (response.code == 401) {
            val path = response.request.url.encodedPath
            // Matching on the path suffix lets a failed login still return its 401 without ending
            // a session.
            val isAuthRequest = path.endsWith("/login") || path.endsWith("/register") || path.endsWith("/refresh-token")
            
            if (!isAuthRequest) {
                // The count is 1 when there is no earlier response in the chain, so only such a
                // reply triggers the logout.
                if (response.getResponseCount() < 2) {
                    sessionManager.notifyLogout() // Trigger global logout if not already
                }
            }
        }
        return null // Return null so the response is delivered normally, allowing the app to handle the 401
    }
}

private fun Response.getResponseCount(): Int {
    var result = 1
    var priorResponse = priorResponse
    while (priorResponse != null) {
        result++
        priorResponse = priorResponse.priorResponse
    }
    return result
}
