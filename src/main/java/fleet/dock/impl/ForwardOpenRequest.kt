package fleet.dock.impl

import fleet.net.CSRF_TOKEN_HEADER
import fleet.util.async.catching
import fleet.util.serialization.defaultJson
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Hands this start's open request, as a link of the protocol handler, to the dock at [address].
 * Returns Unit when that dock took it, and null when it runs a post-installation or
 * pre-uninstallation: then this start retries after a delay, and first asks that dock to quit when
 * it consents to shut down.
 */
internal class ForwardOpenRequest(
  private val args: Array<out String>,
  private val httpClient: HttpClient,
  private val address: String,
  private val retryPolicy: AtomicReference<RetryPolicy?>,
  private val protocolHandler: Deferred<FleetProtocolHandler>,
  private val normalizedArgsDeferred: Deferred<Array<String>?>,
  private val token: String,
) : suspend (CoroutineScope) -> Unit? {
  override suspend fun invoke(scope: CoroutineScope): Unit? {
    // Normalized args win; the raw args are used only when normalization gives null.
    val paths = (normalizedArgsDeferred.await() ?: args).toList()
    val link = openLink(paths)
    // Checks with the local handler before anything is sent.
    check(protocolHandler.await().accepts(link)) { "the protocol handler does not accept $link" }
    // Plain HTTP; whitespace around the address is removed.
    val baseUrl = "http://${address.trim()}"
    val response = httpClient.post("$baseUrl/handleFleetUrl") {
      // Every request to the running dock carries the CSRF token header, including the quit
      // request.
      header(CSRF_TOKEN_HEADER, token)
      setBody(link)
    }
    return when (response.status) {
      HttpStatusCode.OK -> Unit
      HttpStatusCode.NotImplemented -> {
        // An unreadable body counts as no consent, so the running dock is not asked to quit.
        val consent = runCatching {
          defaultJson.decodeFromString(HandleUrlNotImplementedResponse.serializer(), response.bodyAsText()).consentToShutdown
        }.getOrDefault(false)
        // Replaces the policy with 5 attempts, 1 second apart, before null is returned.
        retryPolicy.set(RetryPolicy.WithDelay(FORWARD_ATTEMPTS, 1.seconds))
        if (consent) {
          Exclusivity.log.info { "The running dock consents to shut down, asking it to quit" }
          // It may end before its answer arrives.
          catching { httpClient.post("$baseUrl/quit") { header(CSRF_TOKEN_HEADER, token) } }
        }
        null
      }
      else -> error("the running dock answered ${response.status}: ${response.bodyAsText()}")
    }
  }

  private companion object {
    const val FORWARD_ATTEMPTS = 5
  }
}
