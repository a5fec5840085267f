/*
 * Resolves the selected plugin layers of a ship. The ship descriptor is converted and split into
 * per-layer parts. Each layer whose selector was requested is resolved in a coroutine of the given
 * scope, and the awaited results keep the same keys.
 */
package fleet.dock.impl

import fleet.bundles.CoordinatesResolution
import fleet.bundles.LayerSelector
import fleet.bundles.ResolvedPluginLayer
import fleet.bundles.resolve
import fleet.bundles.resolveParts
import fleet.dock.api.ShipDescriptor
import fleet.dock.connectors.toPluginDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class ResolveShipLayers(
  private val coordinatesResolution: CoordinatesResolution,
  private val shipBundleDescriptor: ShipDescriptor,
  private val layerSelectors: Set<LayerSelector>,
) : suspend (CoroutineScope) -> Map<LayerSelector, ResolvedPluginLayer> {
  override suspend fun invoke(scope: CoroutineScope): Map<LayerSelector, ResolvedPluginLayer> {
    val layers = resolveParts(coordinatesResolution, shipBundleDescriptor.toPluginDescriptor()).layers
    // Start resolving all selected layers concurrently, then collect them in order.
    return layers.filterKeys {
      // Requested selectors missing from the descriptor's layers are simply absent from the
      // result.
      it in layerSelectors
    }.mapValues { (_, layer) ->
      scope.async { resolve(coordinatesResolution, layer) }
    }.mapValues { (_, deferred) ->
      deferred.await()
    }
  }
}
