package fleet.dock.impl

import fleet.dock.api.RecentShipInfo
import fleet.dock.api.ShipId
import kotlinx.serialization.Serializable

/**
 * The recent ships as they are stored.
 */
@Serializable
internal data class ShipsStateData(
  val ships: Map<@Serializable(with = ShipIdSerializer::class) ShipId, @Serializable(with = RecentShipInfoSerializer::class) RecentShipInfo>,
)
