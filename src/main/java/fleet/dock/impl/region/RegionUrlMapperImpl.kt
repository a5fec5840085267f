/*
 * Builds a URL rewriter that swaps part of a URL for a region-specific substitute, using an
 * ordered rule list fetched over HTTP from a config URL chosen by the selected region. A shared
 * flow reloads the list every 15 minutes, or 2 minutes after a failure, and restarts when the
 * region changes. The returned mapper waits for a loaded list, then applies the first matching
 * rule via mapUrl. Loading starts on the first mapper call and stops once the consumer returns.
 */
package fleet.dock.impl.region

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.dock.connectors.region.Regions
import fleet.preferences.configUrl
import fleet.tracing.spannedScope
import fleet.util.async.Resource
import fleet.util.async.resource
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes

/**
 * The object exists only to give the logger a named class.
 */
internal object RegionUrlMapperImpl {
  val logger: KLogger = KLoggers.logger(this::class)
}

private const val CONFIG_URL_DEFAULT = "https://config.example/config/ResourceMapping.json"

/**
 * Regions absent from this table fall back to CONFIG_URL_DEFAULT; either URL passes through
 * configUrl before use.
 */
internal val CONFIG_URL_TABLE: Map<String, String> = mapOf(
  Regions.china.externalId to "https://cn.config.example/config/ResourceMapping.json"
)


/**
 * Retry delay after a failed load: 2 * 60,000 = 120,000 ms.
 */
internal const val EXPIRATION_MS = 2 * 60_000L


fun regionUrlMapper(selectedRegion: StateFlow<String>, httpClientFactory: suspend () -> HttpClient): Resource<suspend (url: String) -> String> = resource { cc ->
  spannedScope("regionUrlMapper") {
    val mappingsFlow = selectedRegion
      .map { region -> region to configUrl(CONFIG_URL_TABLE[region] ?: CONFIG_URL_DEFAULT) }
      .distinctUntilChanged()
      .flatMapLatest { (region, configUrl) ->
        flow {
          while (true) {
            val nextReload = try {
              val mappings = httpClientFactory().use { httpClient ->
                spannedScope("loadMappings") {
                  loadMappings(httpClient, configUrl)
                }
              }
              emit(mappings)
              15.minutes
            } catch (ce: CancellationException) {
              throw ce
            } catch (e: Exception) {
              RegionUrlMapperImpl.logger.error("Error loading region mappings for region '$region' from '$configUrl'. " +
                                               "Will retry in 2 minutes", e)
              EXPIRATION_MS.milliseconds
            }
            delay(nextReload)
          }
        }
      }
      .shareIn(this, SharingStarted.Lazily, replay = 1)
    // first() suspends until a list has loaded; replay = 1 lets later calls reuse the latest list
    // without waiting.
    val mapper: suspend (String) -> String = { url ->
      when (val mapped = mapUrl(mappingsFlow.first(), url)) {
        null -> {
          RegionUrlMapperImpl.logger.trace { "Url [$url] is not affected" }
          url
        }
        else -> {
          RegionUrlMapperImpl.logger.trace { "Url [$url] mapped to [$mapped]" }
          mapped
        }
      }
    }
    val consumed = cc(mapper)
    // the mappings loader is shared in this scope; stop it once the mapper is no longer consumed
    this.coroutineContext.cancelChildren()
    consumed
  }
}

internal fun mapUrl(mapping: List<Pair<String, String>>, url: String): String? {
  for ((originalUrl, newUrl) in mapping) {
    val startIndex = url.indexOf(originalUrl, ignoreCase = true)
    if (startIndex >= 0) {
      return buildString {
        append(url, 0, startIndex)
        append(newUrl)
        append(url, startIndex + originalUrl.length, url.length)
      }
    }
  }

  return null
}

internal suspend fun loadMappings(httpClient: HttpClient, configUrl: String): List<Pair<String, String>> {
  val mappingJson = httpClient.prepareGet {
    url(configUrl)
    // Non-success statuses then throw, so the loop retries instead of parsing an error body.
    expectSuccess = true
  }.execute()
    .bodyAsText()
  val rawMapping = Json.decodeFromString(ListSerializer(MapSerializer(String.serializer(), String.serializer())), mappingJson)
  // Each array element must be an object with exactly one entry; other objects are dropped, and
  // list order is kept.
  val parsed = rawMapping.mapNotNull {
    it.entries.singleOrNull()?.let { first ->
      first.key to first.value
    }
  }
  RegionUrlMapperImpl.logger.trace { "Loaded mappings: $parsed" }
  return parsed
}
