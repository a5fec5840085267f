/*
 * Loads plugin modules for the selected ship layers from layers that were already resolved, and
 * returns them keyed by selector. The selectors are sorted by their internal dependencies before
 * loading. The API module layer goes in as a one-element list, and the dock layer loader is passed
 * through unchanged.
 */
package fleet.dock.impl

import fleet.bundles.LayerSelector
import fleet.bundles.ResolvedPluginLayer
import fleet.bundles.sortByInternalDependencies
import fleet.codecache.ModuleLayerLoader
import fleet.codecache.PluginModules
import fleet.codecache.loadPluginModules
import fleet.util.modules.ModuleInfo
import kotlinx.coroutines.CoroutineScope

internal class LoadShipModules(
  private val moduleLayerLoader: ModuleLayerLoader,
  private val resolvedLayers: Map<LayerSelector, ResolvedPluginLayer>,
  private val layerSelectors: Set<LayerSelector>,
  private val apiModuleLayer: ModuleLayer,
  private val loadDockModuleLayer: (Set<ModuleInfo>) -> ModuleLayer,
) : suspend (CoroutineScope) -> Map<LayerSelector, PluginModules> {
  override suspend fun invoke(scope: CoroutineScope): Map<LayerSelector, PluginModules> {
    return loadPluginModules(
      moduleLayerLoader,
      resolvedLayers,
      sortByInternalDependencies(layerSelectors),
      emptyMap(),
      listOf(apiModuleLayer),
      loadDockModuleLayer
    )
  }
}
