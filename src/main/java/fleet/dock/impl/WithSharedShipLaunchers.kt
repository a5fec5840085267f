/*
 * Opens a traced span named withSharedShipLaunchers and runs a handle scope driven by
 * WithShipLauncherCache, built from the caller's body and launcher settings.
 */
package fleet.dock.impl

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.ShipLayerSelector
import fleet.tracing.spannedScope
import fleet.util.async.handleScope
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

suspend fun withSharedShipLaunchers(
  coordinatesResolution: CoordinatesResolution,
  apiModuleLayer: ModuleLayer,
  moduleLayerLoader: ModuleLayerLoader,
  selectors: Set<ShipLayerSelector>,
  shipCoroutineContext: CoroutineContext,
  body: suspend CoroutineScope.(SharedShipLaunchers) -> Unit,
) = spannedScope("withSharedShipLaunchers") {
  // Selectors are passed before moduleLayerLoader here, the reverse of this function's parameter
  // order.
  handleScope(WithShipLauncherCache(body, coordinatesResolution, apiModuleLayer, selectors, moduleLayerLoader, shipCoroutineContext))
}
