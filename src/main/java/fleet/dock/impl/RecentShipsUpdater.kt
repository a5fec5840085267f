/*
 * Launches two coroutines in the given scope and returns without waiting for them. One runs
 * recentShipsStateUpdating over the running ships and the recent-ships flow. The other runs only
 * when local storage exists and writes the persistent entries to it as JSON.
 */
package fleet.dock.impl

import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId
import fleet.dock.api.putString
import fleet.dock.connectors.isPersistent
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

internal class RecentShipsUpdater(
  private val runningShips: StateFlow<Map<ShipId, RunningShipInfo>>,
  private val recentShipsFlow: MutableStateFlow<PersistentMap<ShipId, RecentShipInfo>>,
  private val localStorage: LocalStorage?,
) : suspend (CoroutineScope) -> Unit {
  @OptIn(FlowPreview::class)
  override suspend fun invoke(scope: CoroutineScope) {
    scope.launch {
      recentShipsStateUpdating(runningShips, recentShipsFlow)
    }
    scope.launch {
      if (localStorage != null) {
        // debounce passes a map on only after 1000 ms without a newer value, and collectLatest
        // cancels a write still in progress when another map arrives, so a burst of changes ends
        // in one save.
        recentShipsFlow
          .debounce(1000L)
          .collectLatest { m ->
            // only persistent ships are written to disk
            val saveOnDisk = m.filter {
              it.value.shipState.isPersistent()
            }
            localStorage.putString(RecentShipsKey, Json.encodeToString(ShipsStateData.serializer(), ShipsStateData(saveOnDisk)))
          }
      }
    }
  }
}
