package fleet.dock.impl

import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId
import fleet.dock.api.ShipState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits each state of a running ship as its recent-ship info under its id.
 */
internal class RecentShipInfoCollector(
  private val collector: FlowCollector<Pair<ShipId, RecentShipInfo>>,
  private val shipInfo: RunningShipInfo,
  private val id: ShipId,
) : FlowCollector<ShipState> {
  /**
   * Type, params and descriptor come from the fixed shipInfo, so only the state differs between
   * emissions, and every pair has the same id.
   */
  override suspend fun emit(value: ShipState) {
    collector.emit(id to RecentShipInfo(shipInfo.shipType, shipInfo.shipParams, value, shipInfo.shipBundleDescriptor, shipInfo.shipBundleDescriptor.meta))
  }
}
