/*
 * Runs a dock session by stacking coroutine context before handing control to the caller's body.
 * The API version is installed first, then a ship context built from the machine id, region url
 * mapper and region settings, which is also handed to the shared ship launchers. One running-ships
 * state flow is shared by recent-ships tracking and the in-dock ship scope that runs the body.
 */
package fleet.dock.impl

import fleet.codecache.CodeCache
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipScope
import fleet.dock.connectors.dockApiVersion as dockApiVersionKey
import fleet.dock.connectors.machineId as machineIdKey
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.connectors.region.regionUrlMapperKey
import fleet.dock.connectors.region.regionsDockContext
import fleet.dock.metadata.DockMetadata
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

internal class DockApiSetup(
    private val dockMetadata: DockMetadata,
    private val machineId: Deferred<String>?,
    private val regionUrlMapper: suspend (String) -> String,
    private val regionSettings: RegionSettings?,
    private val codeCache: CodeCache,
    private val apiModuleLayer: ModuleLayer,
    private val moduleLayerLoader: ModuleLayerLoader,
    private val selectors: Set<ShipLayerSelector>,
    private val localStorage: LocalStorage,
    private val dockPaths: DockPaths,
    private val body: suspend CoroutineScope.(dockScope: ShipScope, recentShips: RecentShips) -> Unit,
) : suspend (CoroutineScope, DockIdentity) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, dockIdentity: DockIdentity) {
    // Falls back to a fixed string when metadata has no version; the same value later reaches
    // RunInDockShipScope.
    val dockApiVersion = dockMetadata.apiVersion ?: "dummy"
    withContext(DockContextElement(dockApiVersionKey, dockApiVersion)) {
      // Context shared by the ship launchers: machine id, region url mapper and region settings
      val shipCoroutineContext = (machineId?.let {
          // Stores the Deferred itself without awaiting it; a null machine id adds nothing to the
          // context.
          DockContextElement(machineIdKey, machineId)
        } ?: EmptyCoroutineContext) + DockContextElement(regionUrlMapperKey, regionUrlMapper) +
        ((regionSettings?.let { regionsDockContext(it) }) ?: EmptyCoroutineContext)
      withContext(shipCoroutineContext) {
        // The ship context is passed explicitly as well as installed, so the launchers receive it
        // directly.
        withSharedShipLaunchers(codeCache, apiModuleLayer, moduleLayerLoader, selectors, shipCoroutineContext) { shipLaunchers ->
          val runningShips = MutableStateFlow(persistentHashMapOf<ShipId, RunningShipInfo>())

          // runningShips starts empty and goes to both withRecentShips and RunInDockShipScope, so
          // both see the same running ships.
          withRecentShips(
            localStorage,
            runningShips,
            RunInDockShipScope(shipLaunchers, localStorage, dockApiVersion, dockPaths, runningShips, body)
          )
        }
      }
    }
  }
}
