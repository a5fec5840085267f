package fleet.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.cio.CIO
import io.ktor.http.Url
import javax.net.ssl.TrustManager
import kotlin.coroutines.CoroutineContext

/**
 * Hands out HTTP clients that trust [trustManager] and go through the proxy that
 * [proxyConfiguration] gives; each call makes a client that its caller closes.
 */
class HttpClientApi(
  private val trustManager: TrustManager,
  private val proxyConfiguration: suspend () -> HttpProxyConfiguration?,
) : CoroutineContext.Element {
  suspend fun httpClient(): HttpClient {
    // The proxy is read once per call, so a client keeps the proxy it was built with.
    val proxy = proxyConfiguration()
    return HttpClient(CIO) {
      engine {
        https { trustManager = this@HttpClientApi.trustManager }
        // A null configuration, or one with a null proxyUrl, leaves the engine without a proxy.
        this.proxy = proxy?.proxyUrl?.let { ProxyBuilder.http(Url(it)) }
      }
    }
  }

  override val key: CoroutineContext.Key<*> get() = HttpClientApi

  /**
   * The companion is the context key, so coroutineContext[HttpClientApi] finds the instance
   * installed in the context.
   */
  companion object : CoroutineContext.Key<HttpClientApi>
}

/**
 * The HTTP proxy that the user's environment names, if any.
 */
data class HttpProxyConfiguration(val proxyUrl: String?) {
  companion object {
    /**
     * Reads the usual proxy variables (https_proxy, then http_proxy, in either case).
     */
    fun fromProxySettings(settings: Map<String, String>): HttpProxyConfiguration =
      HttpProxyConfiguration(listOf("https_proxy", "HTTPS_PROXY", "http_proxy", "HTTP_PROXY")
                               .firstNotNullOfOrNull { name -> settings[name]?.takeIf { it.isNotBlank() } })
  }
}
