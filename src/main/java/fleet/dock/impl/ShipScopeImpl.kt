/*
 * Launches and restarts ships by atomically editing a shared map of running ships held in a
 * MutableStateFlow, which is also exposed read-only as ships. Each edit builds a lazily started
 * ship inside updateAndGet and starts it only after the map update has committed, so ships built
 * by discarded attempts are cancelled rather than started. Restart keeps the stored type and
 * parameters and shuts down the old handle before the new one launches.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.tracing.span
import fleet.util.async.HandleScope
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.updateAndGet

class ShipScopeImpl(
  private val runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
  private val handleScope: HandleScope,
  private val dockApiVersion: String,
  private val localStorage: LocalStorage,
  private val dockPaths: DockPaths,
  private val shipLaunchers: SharedShipLaunchers,
) : ShipScope {
  /**
   * The same flow is handed out read-only, so subscribers see every map change made by launchShip
   * and restartShip.
   */
  override val ships: StateFlow<Map<ShipId, RunningShipInfo>> = runningShips

  override fun launchShip(
    descriptor: ShipDescriptor,
    shipType: ShipType,
    shipParams: ShipParams,
    transientShipParams: Map<String, Any>,
    shipId: ShipId,
  ): ShipHandle = span("launchShip") {
    // updateAndGet may run its lambda more than once under contention; this holds the ship built
    // by the latest attempt so the next attempt can cancel it.
    var lazyShip: LazyShip? = null
    runningShips
      .updateAndGet { currentShips ->
        lazyShip?.cancel()
        lazyShip = null

        // An existing id returns the map unchanged and leaves lazyShip null, so launching id A
        // twice returns the first ship's handle both times and starts nothing new.
        currentShips.takeIf { shipId in currentShips }
        ?: lazyStartShip(handleScope,
                         handleScope,
                         dockApiVersion,
                         localStorage,
                         dockPaths,
                         shipLaunchers,
                         runningShips,
                         descriptor,
                         shipType,
                         shipParams,
                         transientShipParams,
                         shipId,
                         shipScope = this@ShipScopeImpl,
                         beforeLaunch = {
                           /*nothing*/
                         }).let { ship ->
          lazyShip = ship
          // put on a PersistentMap returns a new map and leaves currentShips intact for a retried
          // attempt.
          currentShips.put(shipId, ship.shipInfo)
        }
      }[shipId]!!
      .handle.also {
        // Started only here, once the committed map already lists the ship.
        lazyShip?.ensureStarted()
      }
  }

  /**
   * Returns null when shipId is not in the map; a null descriptor falls back to the one the
   * running ship was launched with.
   */
  fun restartShip(shipId: ShipId, descriptor: ShipDescriptor?): ShipHandle? {
    var lazyShip: LazyShip? = null
    return runningShips
      .updateAndGet { currentShips ->
        lazyShip?.cancel()
        lazyShip = null
        // The old entry is replaced under the same id, so observers of ships see the new info in
        // place of the old.
        currentShips[shipId]?.let { ship ->
          lazyShip = lazyStartShip(handleScope,
                                   handleScope,
                                   dockApiVersion,
                                   localStorage,
                                   dockPaths,
                                   shipLaunchers,
                                   runningShips,
                                   descriptor ?: ship.shipBundleDescriptor,
                                   ship.shipType,
                                   ship.shipParams,
                                   ship.transientShipParameters,
                                   shipId,
                                   shipScope = this,
                                   beforeLaunch = {
                                     ship.handle.shutdown()
                                     ship.handle.join()
                                   })
          // The beforeLaunch block shuts down and joins the old handle, so the replacement's
          // launch proceeds only after the old ship's work has finished.
          currentShips.put(shipId, lazyShip!!.shipInfo)
        } ?: currentShips
      }[shipId]
      .also { lazyShip?.ensureStarted() }
      ?.handle
  }

}
