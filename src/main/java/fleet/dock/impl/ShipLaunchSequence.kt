/*
 * Runs one ship launch in a fixed order: it reports Launched, runs the compatibility, expiration
 * and descriptor checks, then builds and runs StartShip in a context that records the start time.
 * The checks run one after another before StartShip is built, so a check that throws stops the
 * launch with Launched already reported. The same reporting object goes to verifyShipDescriptor
 * and StartShip.
 */
package fleet.dock.impl

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipProgressReporting
import fleet.dock.api.ShipType
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.connectors.shipAutoUpdateEnabledKey
import fleet.dock.connectors.shipStartTimeNanos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class ShipLaunchSequence(
  private val shipId: ShipId,
  private val descriptor: ShipDescriptor,
  private val dockApiVersion: String,
  private val shipType: ShipType,
  private val localStorage: LocalStorage,
  private val dockPaths: DockPaths,
  private val shipLaunchers: SharedShipLaunchers,
  private val shipParams: ShipParams,
  private val additionalParams: Map<String, Any>,
  private val cc: suspend CoroutineScope.(Ship) -> Unit,
) : suspend (CoroutineScope, ShipProgressReporting) -> Unit {

  override suspend fun invoke(scope: CoroutineScope, reporting: ShipProgressReporting) {
    reporting.report(ShipProgress.Launched)
    checkShipCompatibility(shipId, descriptor, dockApiVersion)
    checkShipDescriptorExpiration(shipId = shipId, shipType = shipType, descriptor = descriptor)

    // If the calling scope's context has no shipAutoUpdateEnabledKey element, auto-update counts
    // as false.
    val defaultShipDescriptor = getDefaultShipDescriptor(
      localStorage = localStorage,
      dockApiVersion = dockApiVersion,
      dockPaths = dockPaths,
      shipAutoUpdateEnabled = scope.coroutineContext[shipAutoUpdateEnabledKey]?.value ?: false,
    )
    verifyShipDescriptor(shipId = shipId, shipType = shipType, descriptor = descriptor, defaultShipDescriptor = defaultShipDescriptor, reporting = reporting)

    // System.nanoTime is read right before StartShip starts, so the stored start time is a
    // monotonic reading that only means something next to other nanoTime values.
    withContext(DockContextElement(shipStartTimeNanos, System.nanoTime())) {
      // StartShip is built and invoked at once with the withContext scope, so it runs with the
      // start-time element in its context.
      StartShip(
        shipLaunchers = shipLaunchers,
        descriptor = descriptor,
        shipType = shipType,
        shipParams = shipParams,
        additionalParams = additionalParams,
        shipId = shipId,
        shipProgressReporting = reporting,
        cc = cc
      )(this)
    }
  }
}
