/*
 * Gets the dock's ktor HttpClient by delegating to the given HttpClientApi.
 */
package fleet.dock.impl

import fleet.net.HttpClientApi
import io.ktor.client.HttpClient

internal suspend fun dockHttpClient(httpClientApi: HttpClientApi): HttpClient {
  return httpClientApi.httpClient()
}
