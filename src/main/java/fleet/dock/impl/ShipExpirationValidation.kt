/*
 * Rejects expired ship descriptors inside a tracing span, but remote-workspace and supervisor ship
 * types are exempt from the expiry check.
 */
package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.isExpired
import fleet.tracing.spannedScope

internal suspend fun checkShipDescriptorExpiration(shipId: ShipId, shipType: ShipType, descriptor: ShipDescriptor): Unit = spannedScope("checkShipDescriptorExpiration") {
  // The type checks come first, so isExpired is never called for the exempt types.
  if (shipType != ConnectToRemoteWorkspace.type &&
      shipType != SupervisorShipParams.type &&
      descriptor.isExpired()) {
    // Any ExpiredShipHandler in the coroutine context is told first; the exception is thrown
    // either way.
    coroutineContext[ExpiredShipHandler]?.handleExpiredShipDescriptor(shipId, descriptor)
    throw ExpiredShipException("Couldn't run expired ship descriptor")
  }
}
