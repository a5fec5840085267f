/*
 * Runs a body inside a traced handle scope for ships, routes progress events into a state flow,
 * and wraps a deferred ship handle so callers can await, inspect, join or shut down the ship. Each
 * handle method reaches the ship in two steps: it waits for the outer deferred to give a Handle,
 * then uses that handle's value, which is itself deferred until the ship is ready.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipProgressReporting
import fleet.dock.api.ShipScope
import fleet.tracing.spannedScope
import fleet.util.async.Handle
import fleet.util.async.handleScope

import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

suspend fun withShipScope(shipLaunchers: SharedShipLaunchers,
                          localStorage: LocalStorage,
                          dockApiVersion: String,
                          dockPaths: DockPaths,
                          runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
                          body: suspend CoroutineScope.(ShipScope) -> Unit) {
  spannedScope("withShipScope") {
    handleScope(RunInShipScope(runningShips, dockApiVersion, localStorage, dockPaths, shipLaunchers, body))
  }
}

internal suspend fun withProgressReporting(progressState: MutableStateFlow<ShipProgress>, body: suspend CoroutineScope.(ShipProgressReporting) -> Unit) {
  val progressReporting = object : ShipProgressReporting {
    override fun report(event: ShipProgress) {
      // A StateFlow holds only its latest value, so a collector that falls behind sees only the
      // newest event.
      progressState.update { event }
    }
  }
  // The reporter is added to the coroutine context, so code running inside body can also look it
  // up from its context.
  withContext(progressReporting) {
    body(progressReporting)
  }
}

internal fun CoroutineScope.shipHandle(deferred: Deferred<Handle<Ship>>, progressState: StateFlow<ShipProgress>): ShipHandleWithTestCapabilities {
  return object : ShipHandleWithTestCapabilities {
    override suspend fun within(body: suspend CoroutineScope.(Ship) -> Unit) {
      val context = deferred.await().value.await()
      context.within(body)
    }

    override suspend fun await(): Ship {
      return deferred.await().await()
    }

    /**
     * Never suspends. It returns null unless the handle and the ship inside it have both
     * completed.
     */
    override fun shipIfCompleted(): Ship? {
      return if (deferred.isCompleted) {
        val deferredShip = deferred.getCompleted().value
        if (deferredShip.isCompleted) {
          deferredShip.getCompleted().value
        }
        else null
      }
      else null
    }

    override fun shutdown() {
      @Suppress("SuspendFunctionOnCoroutineScope")
      launch {
        val shipHandle = deferred.await()
        shipHandle.shutdownSignal.complete()
        if (!shipHandle.value.isCompleted) {
          shipHandle.job.cancel()
        }
      }
    }

    override suspend fun join() {
      // Waits for the handle's job to finish, not just for the ship to become ready.
      deferred.await().job.join()
    }

    override val progressState: StateFlow<ShipProgress> = progressState
  }

}
