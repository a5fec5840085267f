package fleet.net

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.response.respondText
import java.security.SecureRandom
import java.util.Base64

/**
 * The header that carries the CSRF token of the dock's HTTP API.
 */
const val CSRF_TOKEN_HEADER = "X-CSRF-Token"

/**
 * 32 random bytes encode to 43 URL-safe Base64 characters without padding.
 */
fun generateCSRFToken(): String =
  ByteArray(32).also { SecureRandom().nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

/**
 * Refuses with 403 every request whose [CSRF_TOKEN_HEADER] is missing or is not [token].
 */
fun createCSRFApplicationPlugin(token: String): ApplicationPlugin<Unit> = createApplicationPlugin("CSRF token check") {
  // A missing header reads as null, which never equals token, so it is refused too; the comparison
  // is exact.
  onCall { call ->
    if (call.request.headers[CSRF_TOKEN_HEADER] != token) {
      call.respondText("Missing or wrong CSRF token", status = HttpStatusCode.Forbidden)
    }
  }
}
