/*
 * Wraps a ship launch with a preparation step and progress tracking. beforeLaunch runs to
 * completion first. Then a ShipLaunchSequence built from the same parameters runs as the body of
 * withProgressReporting against progressState. Every constructor value except beforeLaunch and
 * progressState is passed on unchanged to ShipLaunchSequence.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

internal class ShipProgressLaunch(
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
  private val cc: suspend CoroutineScope.(Ship) -> Unit,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // coroutineScope waits for beforeLaunch and any coroutines it starts to finish, and if it
    // throws, the launch sequence is never built.
    coroutineScope(beforeLaunch)

    withProgressReporting(
      progressState = progressState,
      body = ShipLaunchSequence(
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
