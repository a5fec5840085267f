package fleet.codecache

import fleet.bundles.LayerSelector
import fleet.bundles.ResolvedPluginLayer
import fleet.util.modules.ModuleInfo
import java.lang.module.Configuration
import java.lang.module.ModuleFinder
import java.nio.file.Path

/**
 * Builds module layers from module files over parent layers; classes that no layer holds come from
 * [parentLoader].
 */
class ModuleLayerLoader(private val parentLoader: ClassLoader) {
  fun moduleLayer(parents: List<ModuleLayer>, modulePaths: Set<Path>): ModuleLayer {
    val finder = ModuleFinder.of(*modulePaths.toTypedArray())
    // Every module found in the files is a root, so all of them are resolved, not only those that
    // others require.
    val roots = finder.findAll().map { it.descriptor().name() }.toSet()
    // With an empty after-finder, modules outside these files must come from the parents'
    // configurations.
    val configuration = Configuration.resolveAndBind(finder, parents.map { it.configuration() }, ModuleFinder.of(), roots)
    // All modules of the layer share one class loader.
    return ModuleLayer.defineModulesWithOneLoader(configuration, parents, parentLoader).layer()
  }
}

/**
 * The modules of one loaded layer and the layer that holds them.
 */
class PluginModules(val modules: Set<String>, val layer: ModuleLayer)

/**
 * Loads the layers in [order], each over [baseLayers], the layers it depends on and, when it names
 * modules of the dock, the layer that [loadDockModuleLayer] gives for them.
 */
fun loadPluginModules(
  moduleLayerLoader: ModuleLayerLoader,
  resolvedLayers: Map<LayerSelector, ResolvedPluginLayer>,
  order: List<LayerSelector>,
  loaded: Map<LayerSelector, PluginModules>,
  baseLayers: List<ModuleLayer>,
  loadDockModuleLayer: (Set<ModuleInfo>) -> ModuleLayer,
): Map<LayerSelector, PluginModules> =
  order.fold(loaded) { acc, selector ->
    val resolved = resolvedLayers[selector] ?: return@fold acc
    /**
     * Modules with no path are the dock's own, and they are loaded through loadDockModuleLayer.
     */
    val dockModules = resolved.modules.filter { it.path == null }.toSet()
    val parents = baseLayers +
                  acc.filterKeys { it.isDependencyOf(selector) }.values.map { it.layer } +
                  listOfNotNull(dockModules.takeIf { it.isNotEmpty() }?.let(loadDockModuleLayer))
    /**
     * Dependency layers are looked up in acc, so order must put each layer after the layers it
     * depends on. A selector missing from resolvedLayers is skipped and gets no entry.
     */
    val layer = moduleLayerLoader.moduleLayer(parents, resolved.modules.mapNotNull { it.path }.toSet())
    acc + (selector to PluginModules(layer.modules().map { it.name }.toSet(), layer))
  }
