/*
 * Turns a ship's state flow into a cold flow of (id, recent info) pairs for one ship id, using the
 * running-ship info given at construction.
 */
package fleet.dock.impl

import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RecentShipInfoFlow(
  private val shipInfo: RunningShipInfo,
  private val id: ShipId,
) : suspend (Ship) -> Flow<Pair<ShipId, RecentShipInfo>> {
  override suspend fun invoke(ship: Ship): Flow<Pair<ShipId, RecentShipInfo>> {
    val upstream = ship.state
    // maps every state of the ship into an (id, recent info) pair
    return object : Flow<Pair<ShipId, RecentShipInfo>> {
      /**
       * Each call to collect starts a new collection of the ship's state, so nothing runs until
       * the returned flow is collected.
       */
      override suspend fun collect(collector: FlowCollector<Pair<ShipId, RecentShipInfo>>) {
        upstream.collect(RecentShipInfoCollector(collector, shipInfo, id))
      }
    }
  }
}
