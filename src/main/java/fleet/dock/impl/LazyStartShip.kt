/*
 * Builds a ship entry whose start is deferred: StartShipHandle runs as a lazily started async in
 * scope, and the returned LazyShip pairs that deferred with the RunningShipInfo built around a
 * ship handle over it. Nothing launches until the deferred is started or awaited.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.util.async.HandleScope
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicReference

/**
 * Prepares a ship that starts in [handleScope] once its handle is first awaited; it leaves
 * [runningShips] when it ends.
 */
internal fun lazyStartShip(
  scope: CoroutineScope,
  handleScope: HandleScope,
  dockApiVersion: String,
  localStorage: LocalStorage,
  dockPaths: DockPaths,
  shipLaunchers: SharedShipLaunchers,
  runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
  descriptor: ShipDescriptor,
  shipType: ShipType,
  shipParams: ShipParams,
  transientShipParams: Map<String, Any>,
  shipId: ShipId,
  shipScope: ShipScope,
  beforeLaunch: suspend CoroutineScope.() -> Unit,
): LazyShip {
  // The same flow goes to the start block and to the ship handle, and it begins at Pending.
  val progressState = MutableStateFlow(ShipProgress.Pending)
  // Breaks a cycle: the info needs the deferred, and the deferred's block needs the info. The
  // block therefore gets this reference, which is filled once the info exists and before the
  // function returns.
  val runningShipInfo = AtomicReference<RunningShipInfo?>(null)
  val lazyHandle = scope.async(start = CoroutineStart.LAZY, block = StartShipHandle(
    handleScope, shipScope, beforeLaunch, progressState, shipId, descriptor, dockApiVersion, shipType, localStorage, dockPaths,
    shipLaunchers, shipParams, transientShipParams, runningShips, runningShipInfo,
  ))
  val shipInfo = RunningShipInfo(scope.shipHandle(lazyHandle, progressState), shipType, shipParams, descriptor, transientShipParams)
  runningShipInfo.set(shipInfo)
  return LazyShip(lazyHandle, shipInfo)
}
