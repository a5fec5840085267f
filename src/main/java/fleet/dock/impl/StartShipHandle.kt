/*
 * Wraps ship startup as a suspend function of a CoroutineScope that returns a ship handle.
 * Invoking it registers a ShipScopeLaunch carrying all launch inputs with the handle scope. It
 * then attaches a RunningShipRemover to the resulting job, given the shared running-ships map, the
 * ship id and the info reference for this launch.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.util.async.Handle
import fleet.util.async.HandleScope
import java.util.concurrent.atomic.AtomicReference
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

internal class StartShipHandle(
  private val handleScope: HandleScope,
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
  private val runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
  private val runningShipInfo: AtomicReference<RunningShipInfo?>,
) : suspend (CoroutineScope) -> Handle<Ship> {
  override suspend fun invoke(scope: CoroutineScope): Handle<Ship> {
    // invokeOnCompletion fires whether the job completes normally, fails or is cancelled, and
    // fires at once if the job has already finished, so the remover always runs for this launch.
    return handleScope.handle(ShipScopeLaunch(
      shipScope,
      beforeLaunch,
      progressState,
      shipId,
      descriptor,
      dockApiVersion,
      shipType,
      localStorage,
      dockPaths,
      shipLaunchers,
      shipParams,
      additionalParams,
    )).also { handle ->
      // react to the ship's job finishing
      handle.job.invokeOnCompletion(RunningShipRemover(
        runningShips,
        shipId,
        runningShipInfo))
    }
  }
}
