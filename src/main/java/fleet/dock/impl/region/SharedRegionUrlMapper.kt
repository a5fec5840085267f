/*
 * Builds a URL mapper whose lookups use region-specific mapping tables fetched over HTTP. One HTTP
 * client is created when the shared flow starts, and each change of the selected region cancels
 * the previous fetch loop and starts polling that region's config URL. The flow is conflated and
 * shared in a supervisor scope with a replay of one table, and the mapper passed to cc reads the
 * latest table for each lookup.
 */
package fleet.dock.impl.region

import fleet.tracing.spannedScope
import fleet.util.async.Consumed
import fleet.util.async.catching
import fleet.util.async.withSupervisor
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.isActive

internal class SharedRegionUrlMapper(
    private val cc: suspend (suspend (String) -> String?) -> Consumed,
    private val selectedRegion: StateFlow<String>,
    private val httpClientFactory: suspend () -> HttpClient,
) : suspend (CoroutineScope) -> Consumed {
    override suspend fun invoke(scope: CoroutineScope): Consumed {
        return withSupervisor { bg ->
            val regionUrlMappings = channelFlow {
                // The client is created once per upstream start and reused across region changes.
                spannedScope("httpClientFactory") { httpClientFactory() }.let { httpClient ->
                    selectedRegion.collectLatest { region ->
                        RegionUrlMapperImpl.logger.let { logger ->
                            // Refetch the mappings periodically; after a failure retry sooner.
                            while (currentCoroutineContext().isActive) {
                                (CONFIG_URL_TABLE[region] ?: "https://www.vendor.example/config/ResourceMapping.json").let { configUrl ->
                                    if (logger.isTraceEnabled) {
                                        logger.trace("Loading url mappings for region [${region}] from ${configUrl}")
                                    }
                                    catching { loadMappings(httpClient, configUrl) }.onSuccess { mappings ->
                                        send(mappings)
                                        // A region change cancels this wait through collectLatest,
                                        // so the new region is fetched at once.
                                        delay(EXPIRATION_MS)
                                    }.onFailure { failure ->
                                        if (logger.isWarnEnabled) {
                                            logger.warn(failure, "Failed to fetch url mappings from ${configUrl}, will retry")
                                        }
                                        // Failures retry after two seconds instead of the full
                                        // expiration.
                                        delay(2000L)
                                    }
                                }
                            }
                        }
                    }
                }
            }.conflate().shareIn(bg, SharingStarted.WhileSubscribed(120000L, 0L), 1)
            // first() waits for a loaded table or returns the replayed one; each lookup subscribes
            // briefly, keeping polling alive 120 seconds afterwards, after which the replay is
            // dropped and the next lookup waits for a fresh fetch.
            val mapper: suspend (String) -> String? = { url -> mapUrl(regionUrlMappings.first(), url) }
            cc(mapper)
        }
    }
}
