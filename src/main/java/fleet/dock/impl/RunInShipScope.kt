/*
 * Serves as the function run by a handle scope. On invoke it creates a ShipScopeImpl over the
 * given HandleScope and the shared running-ships map, then hands the caller's body and that ship
 * scope to BindShipScope in the same handle scope.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.util.async.HandleScope
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The handle-scope body of withShipScope: builds the ship scope over the handle scope and runs the
 * caller's body with it.
 */
internal class RunInShipScope(
  private val runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
  private val dockApiVersion: String,
  private val localStorage: LocalStorage,
  private val dockPaths: DockPaths,
  private val shipLaunchers: SharedShipLaunchers,
  private val body: suspend CoroutineScope.(ShipScope) -> Unit,
) : suspend (HandleScope) -> Unit {
  override suspend fun invoke(handleScope: HandleScope) {
    // A new ship scope is built on each invocation, over the handle scope it is given.
    val shipScope = ShipScopeImpl(runningShips, handleScope, dockApiVersion, localStorage, dockPaths, shipLaunchers)
    BindShipScope(body, shipScope)(handleScope)
  }
}
