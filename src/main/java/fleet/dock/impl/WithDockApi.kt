/*
 * Prepares the dock API and runs a body that receives a ship scope and recent ships. The
 * deprecated overload reads paths, the HTTP client API, local storage and an optional machine id
 * from the coroutine context. It adds the ship auto-update flag to the context and delegates to
 * the internal overload. That overload builds a code cache over the available cache directories
 * and runs withDockApiBlock inside traced spans.
 */
package fleet.dock.impl

import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipScope
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.connectors.shipAutoUpdateEnabledKey
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import fleet.preferences.shipAutoUpdateEnabled
import fleet.tracing.spannedScope
import kotlin.coroutines.coroutineContext
import io.ktor.client.HttpClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

@Deprecated("pass all arguments explicitly")
suspend fun withDockApi(
  apiModuleLayer: ModuleLayer,
  dockMetadata: DockMetadata,
  regionUrlMapper: suspend (String) -> String,
  httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration,
  dockVersion: String?,
  selectors: Set<ShipLayerSelector>,
  moduleLayerLoader: ModuleLayerLoader,
  body: suspend CoroutineScope.(ShipScope, RecentShips) -> Unit,
) {
  // DockPaths and LocalStorage are asserted with !!, so a context lacking either throws
  // NullPointerException. A missing HttpClientApi throws IllegalArgumentException with the given
  // message instead.
  val dockPaths = coroutineContext[DockPaths]!!
  val httpClientApi = requireNotNull(coroutineContext[HttpClientApi]) { "must have an HttpClientApi in coroutine context" }
  val localStorage = coroutineContext[LocalStorage]!!
  // The machine id is optional: an absent context element gives null, which is passed on as the
  // machineId Deferred.
  val machineId = coroutineContext[fleet.dock.connectors.machineId]?.value
  // The auto-update setting is published as a DockContextElement, so all code under this context,
  // the body included, can read it.
  withContext(DockContextElement(shipAutoUpdateEnabledKey, shipAutoUpdateEnabled)) {
    // This overload always passes null for regionSettings.
    withDockApi(
      apiModuleLayer,
      dockMetadata,
      dockPaths,
      httpClientApi,
      localStorage,
      dockVersion,
      machineId,
      regionUrlMapper,
      httpProxyConfigurationProvider,
      null,
      selectors,
      moduleLayerLoader,
      body
    )
  }
}

internal suspend fun withDockApi(
  apiModuleLayer: ModuleLayer,
  dockMetadata: DockMetadata,
  dockPaths: DockPaths,
  httpClientApi: HttpClientApi,
  localStorage: LocalStorage,
  dockVersion: String?,
  machineId: Deferred<String>?,
  regionUrlMapper: suspend (String) -> String,
  httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration?,
  regionSettings: RegionSettings?,
  selectors: Set<ShipLayerSelector>,
  moduleLayerLoader: ModuleLayerLoader,
  body: suspend CoroutineScope.(ShipScope, RecentShips) -> Unit,
) {
  spannedScope("withDockApi") {
    // listOfNotNull drops keys that have no path. With only codeCachePath set, the list is a
    // single writable entry. With both set, the read-only bundled entry comes first.
    val codeCachePaths = listOfNotNull<CodeCachePath>(
      dockPaths.getPath(DockPathKeys.bundledCodeCachePath)?.let { CodeCachePath(path = it, writable = false) },
      dockPaths.getPath(DockPathKeys.codeCachePath)?.let { CodeCachePath(path = it, writable = true) },
    )
    // The client is not built here: each call of this function by the code cache invokes
    // dockHttpClient again.
    val httpClientFn: suspend () -> HttpClient = { dockHttpClient(httpClientApi) }
    // A missing machine id becomes an already completed Deferred holding null, and a null
    // dockVersion becomes orEmpty(), so the cache parameters never get null for either.
    val codeCache = CodeCache(
      httpClientFn = httpClientFn,
      paths = codeCachePaths,
      codeCacheFn = { dockCodeCacheParams(machineId ?: CompletableDeferred(null), dockVersion.orEmpty()) }
    )
    // A nested span wraps withDockApiBlock, which receives the assembled code cache together with
    // the caller's body.
    spannedScope(
      "codeCache.withShipFactories",
      body = { withDockApiBlock(
        localStorage,
        dockMetadata,
        machineId,
        regionUrlMapper,
        regionSettings,
        codeCache,
        apiModuleLayer,
        moduleLayerLoader,
        selectors,
        dockPaths,
        body
      ) }
    )
  }
}
