/*
 * Wraps a ship-scoped body as a plain suspend function of a coroutine scope and recent ships. On
 * each call it opens a ship scope through withShipScope, built from the stored launchers, storage,
 * API version, paths and running-ships flow, then runs the body inside it.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * runningShips is a shared mutable flow of running ships keyed by id, handed to withShipScope
 * rather than owned here.
 */
internal class RunInDockShipScope(
  private val shipLaunchers: SharedShipLaunchers,
  private val localStorage: LocalStorage,
  private val dockApiVersion: String,
  private val dockPaths: DockPaths,
  private val runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
  private val body: suspend CoroutineScope.(ShipScope, RecentShips) -> Unit,
) : suspend (CoroutineScope, RecentShips) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, recentShips: RecentShips) {
    // The new ship scope is stored in FleetDockLogbackConfigurator before body runs, so code
    // reading that holder during body sees this scope.
    withShipScope(
      localStorage = localStorage,
      dockApiVersion = dockApiVersion,
      dockPaths = dockPaths,
      shipLaunchers = shipLaunchers,
      runningShips = runningShips,
    ) { shipScope ->
      FleetDockLogbackConfigurator.shipScope.set(shipScope)
      // runs the body in the scope provided by withShipScope
      body(shipScope, recentShips)
    }
  }
}
