/*
 * Starts a ship and runs a continuation with it, as a one-argument suspend function. It gets a
 * launcher for the descriptor, launches the ship with the stored type, params, extra params and
 * id, reports Finished progress, then hands the ship to the continuation.
 */
package fleet.dock.impl

import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipProgressReporting
import fleet.dock.api.ShipType
import kotlinx.coroutines.CoroutineScope

internal class StartShip(
  private val shipLaunchers: SharedShipLaunchers,
  private val descriptor: ShipDescriptor,
  private val shipType: ShipType,
  private val shipParams: ShipParams,
  private val additionalParams: Map<String, Any>,
  private val shipId: ShipId,
  private val shipProgressReporting: ShipProgressReporting,
  private val cc: suspend (CoroutineScope, Ship) -> Unit,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    shipLaunchers.withShipLauncher(descriptor) { shipLauncher ->
      shipLauncher.withShip(shipType, shipParams, additionalParams, shipId) { ship ->
        // The ship is up: report completion before handing it to the continuation.
        shipProgressReporting.report(ShipProgress.Finished)
        // Passes the receiver scope of the withShip block, not the scope argument of invoke.
        cc(this, ship)
      }
    }
  }
}
