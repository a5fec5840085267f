/*
 * Rejects a ship descriptor whose required dock API version differs from the given dock version,
 * running the check inside a tracing span named after the function.
 */
package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.connectors.getRequiredDockApiVersion
import fleet.tracing.spannedScope

internal suspend fun checkShipCompatibility(shipId: ShipId, descriptor: ShipDescriptor, dockApiVersion: String) = spannedScope("checkShipCompatibility") {
  val requiredDockApiVersion = getRequiredDockApiVersion(descriptor)
  if (dockApiVersion != requiredDockApiVersion) {
    // Any ShipCompatibilityHandler in the coroutine context is told before the throw; without one,
    // the exception still propagates.
    coroutineContext[ShipCompatibilityHandler]?.handleIncompatibleShipDescriptor(shipId, descriptor, dockApiVersion)
    throw IncompatibleShipException("Incompatible ship version. Current: $dockApiVersion. Required: $requiredDockApiVersion")
  }
}
