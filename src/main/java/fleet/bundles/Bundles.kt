package fleet.bundles

import fleet.util.modules.ModuleInfo
import java.nio.file.Path

/**
 * Finds the file of a module by its coordinates.
 */
interface CoordinatesResolution {
  suspend fun resolve(coordinates: String): Path
}

/**
 * Names a layer of a plugin. A layer "a.b" depends on the layer "a", and is loaded after it.
 */
data class LayerSelector(val name: String) {
  /**
   * Only a strict dotted prefix counts: "a" is a dependency of "a.b" and of "a.b.c", but never of
   * "ab" or of itself.
   */
  fun isDependencyOf(other: LayerSelector): Boolean = other.name.startsWith("$name.")
}

class PluginDescriptor(val layers: Map<LayerSelector, List<String>>)

class PluginLayer(val coordinates: List<String>)

class PluginParts(val layers: Map<LayerSelector, PluginLayer>)

/**
 * A layer whose modules are found: coordinates of the form "dock:name" name a module of the dock.
 */
class ResolvedPluginLayer(val modules: Set<ModuleInfo>)

fun resolveParts(coordinatesResolution: CoordinatesResolution, descriptor: PluginDescriptor): PluginParts =
  PluginParts(descriptor.layers.mapValues { (_, coordinates) -> PluginLayer(coordinates) })

/**
 * A "dock:" entry gives a module with no path, which is loaded from the dock's own modules. Any
 * other entry is resolved to a file, and the module is named by that file's name.
 */
suspend fun resolve(coordinatesResolution: CoordinatesResolution, layer: PluginLayer): ResolvedPluginLayer =
  ResolvedPluginLayer(layer.coordinates.map { coordinates ->
    if (coordinates.startsWith("dock:")) ModuleInfo(coordinates.removePrefix("dock:"), null)
    else coordinatesResolution.resolve(coordinates).let { ModuleInfo(it.fileName.toString(), it) }
  }.toSet())

/**
 * Orders the selectors so that every layer comes after the layers it depends on.
 */
fun sortByInternalDependencies(selectors: Set<LayerSelector>): List<LayerSelector> =
  selectors.sortedBy { it.name.count { c -> c == '.' } }
