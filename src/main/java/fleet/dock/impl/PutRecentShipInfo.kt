/*
 * Folds one (id, info) pair into a persistent map of recent ship info and returns the new map; an
 * id already present gets its entry replaced.
 */
package fleet.dock.impl

import fleet.dock.api.RecentShipInfo
import fleet.dock.api.ShipId
import kotlinx.collections.immutable.PersistentMap

internal class PutRecentShipInfo :
  suspend (PersistentMap<ShipId, RecentShipInfo>, Pair<ShipId, RecentShipInfo>) -> PersistentMap<ShipId, RecentShipInfo> {
  override suspend fun invoke(acc: PersistentMap<ShipId, RecentShipInfo>, p: Pair<ShipId, RecentShipInfo>): PersistentMap<ShipId, RecentShipInfo> {
    return acc.put(p.first, p.second)
  }
}
