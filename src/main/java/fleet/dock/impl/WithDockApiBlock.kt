/*
 * Runs a body with the dock API set up, in two stages. First, withDockIdentity loads or creates
 * the dock identity and places it in the coroutine context. Then DockApiSetup receives every other
 * input plus the body, and is invoked within that scope.
 */
package fleet.dock.impl

import fleet.codecache.CodeCache
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipScope
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.metadata.DockMetadata
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun withDockApiBlock(
  localStorage: LocalStorage,
  dockMetadata: DockMetadata,
  machineId: Deferred<String>?,
  regionUrlMapper: suspend (String) -> String,
  regionSettings: RegionSettings?,
  codeCache: CodeCache,
  apiModuleLayer: ModuleLayer,
  moduleLayerLoader: ModuleLayerLoader,
  selectors: Set<ShipLayerSelector>,
  dockPaths: DockPaths,
  body: suspend CoroutineScope.(ShipScope, RecentShips) -> Unit
) {
  withDockIdentity(localStorage) {
    // DockApiSetup is built from the settings and then called with the identity scope as receiver
    // and the identity as argument, so the body runs after the identity exists.
    DockApiSetup(dockMetadata, machineId, regionUrlMapper, regionSettings, codeCache, apiModuleLayer, moduleLayerLoader, selectors, localStorage, dockPaths, body)(this, it)
  }
}
