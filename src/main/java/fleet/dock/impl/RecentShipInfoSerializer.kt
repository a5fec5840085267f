/*
 * Converts RecentShipInfo to and from its flat serializable form, handing the generated
 * RecentShipInfoSerializable serializer to DataSerializer. Each wrapper type is unwrapped to its
 * raw string or map on the way out and rewrapped on the way in, while the descriptor and meta pass
 * through unchanged.
 */
package fleet.dock.impl

import fleet.dock.api.RecentShipInfo
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipState
import fleet.dock.api.ShipType
import fleet.util.serialization.DataSerializer

class RecentShipInfoSerializer : DataSerializer<RecentShipInfo, RecentShipInfoSerializable>(RecentShipInfoSerializable.serializer()) {
  /**
   * Rebuilds each typed wrapper from its stored raw value.
   */
  override fun fromData(data: RecentShipInfoSerializable): RecentShipInfo =
    RecentShipInfo(
      shipType = ShipType(data.shipType),
      shipParams = ShipParams(data.shipParams),
      shipState = ShipState(data.shipState),
      shipBundleDescriptor = data.shipBundleDescriptor,
      meta = data.meta
    )

  /**
   * Unwraps ShipType, ShipParams and ShipState to their type, config and data values.
   */
  override fun toData(value: RecentShipInfo): RecentShipInfoSerializable =
    RecentShipInfoSerializable(
      shipType = value.shipType.type,
      shipParams = value.shipParams.config,
      shipState = value.shipState.data,
      shipBundleDescriptor = value.shipBundleDescriptor,
      meta = value.meta
    )
}
