/*
 * Outer layer of the launch chain, which takes the ship callback cc when invoked rather than when
 * constructed. It runs a ShipProgressLaunch through withContext, with shipScope added to the
 * caller's context. The chain goes from ShipProgressLaunch to ShipLaunchSequence to StartShip, and
 * cc is passed down each level until StartShip receives it.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

internal class ShipScopeLaunch(
  private val shipScope: ShipScope,
  private val beforeLaunch: suspend CoroutineScope.() -> Unit,
  private val progressState: MutableStateFlow<ShipProgress>,
  private val shipId: ShipId,
  private val descriptor: ShipDescriptor,
  private val dockApiVersion: String,
  private val shipType: ShipType,
  private val localStorage: LocalStorage,
  private val dockPaths: DockPaths,
  private val shipLaunchers: SharedShipLaunchers,
  private val shipParams: ShipParams,
  private val additionalParams: Map<String, Any>,
) : suspend (CoroutineScope, (suspend CoroutineScope.(Ship) -> Unit)) -> Unit {

  override suspend fun invoke(scope: CoroutineScope, cc: suspend CoroutineScope.(Ship) -> Unit) {
    // ShipProgressLaunch fits withContext's block parameter because a suspend (CoroutineScope) ->
    // Unit has the same type as a suspend CoroutineScope.() -> Unit. The scope the block receives
    // runs in the caller's context combined with shipScope.
    withContext(
      shipScope,
      ShipProgressLaunch(
        beforeLaunch = beforeLaunch,
        progressState = progressState,
        shipId = shipId,
        descriptor = descriptor,
        dockApiVersion = dockApiVersion,
        shipType = shipType,
        localStorage = localStorage,
        dockPaths = dockPaths,
        shipLaunchers = shipLaunchers,
        shipParams = shipParams,
        additionalParams = additionalParams,
        cc = cc,
      )
    )
  }
}
