/*
 * Builds the value stored for a ship descriptor when a launcher is acquired: a SharedShipLauncher
 * that pairs a reference count with a handle, opened in the given scope, that runs
 * withShipLauncher.
 */
package fleet.dock.impl

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLayerSelector
import fleet.util.async.HandleScope
import kotlin.coroutines.CoroutineContext

// Starts a launcher on the first acquisition, otherwise bumps the reference count.
internal class AcquireShipLauncher(
  private val scope: HandleScope,
  private val coordinatesResolution: CoordinatesResolution,
  private val apiModuleLayer: ModuleLayer,
  private val selectors: Set<ShipLayerSelector>,
  private val descriptor: ShipDescriptor,
  private val moduleLayerLoader: ModuleLayerLoader,
  private val shipCoroutineContext: CoroutineContext,
) : (ShipDescriptor, SharedShipLauncher?) -> SharedShipLauncher {
  /**
   * An existing entry keeps its handle and only gains a count, e.g. 2 becomes 3. With null, the
   * constructor's descriptor is used rather than key, and cc receives the ShipLauncher that
   * withShipLauncher yields.
   */
  override fun invoke(key: ShipDescriptor, launcher: SharedShipLauncher?): SharedShipLauncher =
    launcher?.copy(refCount = launcher.refCount + 1) ?: SharedShipLauncher(refCount = 1, handle = scope.handle { cc ->
      withShipLauncher(
        coordinatesResolution = coordinatesResolution,
        apiModuleLayer = apiModuleLayer,
        selectors = selectors,
        shipDescriptor = descriptor,
        moduleLayerLoader = moduleLayerLoader,
        shipCoroutineContext = shipCoroutineContext
      ) { shipLauncher: ShipLauncher ->
        cc(shipLauncher)
      }
    })
}
