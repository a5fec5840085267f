/*
 * Builds a RecentShips view over a shared map flow and runs body with that view in the coroutine
 * context. Reads come straight from the backing flow, and writes go through update, which replaces
 * the whole persistent map in one atomic step.
 */
package fleet.dock.impl

import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class WithRecentShipsContext(
  private val recentShipsFlow: MutableStateFlow<PersistentMap<ShipId, RecentShipInfo>>,
  private val runningShips: StateFlow<Map<ShipId, RunningShipInfo>>,
  private val body: suspend CoroutineScope.(RecentShips) -> Unit,
) : suspend (CoroutineScope, Job) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, job: Job) {
    val recentShips = object : RecentShips {
      override val state: StateFlow<Map<ShipId, RecentShipInfo>>
        get() = recentShipsFlow.asStateFlow()

      // The ship must already have an entry, because its current value is force-unwrapped before
      // mutation runs.
      override fun update(shipId: ShipId, mutation: (RecentShipInfo) -> RecentShipInfo?) {
        // MutableStateFlow.update retries when another writer changes the map concurrently, so
        // mutation may run more than once and should have no side effects.
        recentShipsFlow.update { prev ->
          val newRecent = mutation(prev[shipId]!!)
          // A null result drops the entry, but only while the ship is not running
          when {
            newRecent != null -> prev.put(shipId, newRecent)
            shipId in prev && shipId !in runningShips.value -> prev.remove(shipId)
            else -> prev
          }
        }
      }
    }

    withContext(
      context = recentShips,
      block = RunWithRecentShips(body, recentShips)
    )
  }
}
