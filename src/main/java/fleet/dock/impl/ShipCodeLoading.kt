/*
 * Loads the ship's code into module layers and runs a caller's body with the launcher found in
 * them. withShipLauncher resolves the selected layers, then loads their modules given the API
 * layer and a dock layer loader taken from the coroutine context. It opens JDK internals to the
 * loaded layers and combines them into one bundle. It then finds the launcher provider by service
 * loading and switches to the ship coroutine context to run the body. Each stage runs inside its
 * own tracing span.
 */
package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.logger
import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLauncherProvider
import fleet.dock.api.ShipLayer
import fleet.dock.api.ShipLayerSelector
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.dock.connectors.toLayerSelector
import fleet.dock.connectors.toShipLayerSelector
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.modules.JavaModules
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal object ShipCodeLoading {
  val logger: KLogger = logger<ShipCodeLoading>()
}

internal 
suspend fun withShipLauncher(
  coordinatesResolution: CoordinatesResolution,
  apiModuleLayer: ModuleLayer,
  selectors: Set<ShipLayerSelector>,
  shipDescriptor: ShipDescriptor,
  moduleLayerLoader: ModuleLayerLoader,
  shipCoroutineContext: CoroutineContext,
  body: suspend CoroutineScope.(ShipLauncher) -> kotlin.Unit
) {
  ShipCodeLoading.logger.info {
    "🚢🚢🚢 Loading ship code for version ${shipDescriptor.version.version} 🚢🚢🚢"
  }
  fleet.tracing.spannedScope("CodeLoading.withShipLauncher", null) {
    val shipBundle = loadShipBundle(coordinatesResolution, apiModuleLayer, selectors, shipDescriptor, moduleLayerLoader)
    val shipLauncherProvider = shipLauncherProvider(shipBundle)
    // Resolving and loading run in the caller's context; only providing the launcher and running
    // body happen under shipCoroutineContext.
    withContext(shipCoroutineContext) {
      ProvideShipLauncher(shipLauncherProvider, shipBundle, body)(this)
    }
  }
}

private fun shipLauncherProvider(shipBundle: ShipBundle): ShipLauncherProvider {
  return span("load ship launcher provider", null) {
    // single() throws if the bundle's layer offers no provider or more than one.
    java.util.ServiceLoader.load(shipBundle.moduleLayer, ShipLauncherProvider::class.java).single()
  }
}

private 
suspend fun loadShipBundle(
  coordinatesResolution: CoordinatesResolution,
  apiModuleLayer: ModuleLayer,
  selectors: Set<ShipLayerSelector>,
  shipBundleDescriptor: ShipDescriptor,
  moduleLayerLoader: ModuleLayerLoader
): ShipBundle {
  return fleet.tracing.spannedScope("loadShipCode", null) {
    val layerSelectors = selectors.map { it.toLayerSelector() }.toSet()
    val resolvedLayers = spannedScope("resolving ship layers", null) {
      ResolveShipLayers(coordinatesResolution, shipBundleDescriptor, layerSelectors)(this)
    }
    // When the context has no dockModuleLayerLoaderKey element, null is passed on to
    // LoadDockModuleLayer.
    val dockModuleLayerLoader = this.coroutineContext[dockModuleLayerLoaderKey]?.value
    val loadDockModuleLayer = LoadDockModuleLayer(dockModuleLayerLoader, shipBundleDescriptor)
    val loadedLayers = spannedScope("loadShipModules", null) {
      LoadShipModules(moduleLayerLoader, resolvedLayers, layerSelectors, apiModuleLayer, loadDockModuleLayer)(this)
    }
    val allLayers = loadedLayers.values.map { it.layer }
    // Grant the loaded layers access to the JDK internals they need
    spannedScope("openAndExportModules", null) {
      allLayers.forEach { layer: ModuleLayer ->
        JavaModules.openAndExportModules(layer, listOf(
          "--add-opens=java.base/java.lang=util.zip.squashed",
          "--add-opens=java.base/jdk.internal.module=fleet.codecache",
          "--add-exports=java.desktop/sun.font=fleet.noria.awt",
          "--add-exports=java.desktop/sun.awt=fleet.noria.awt",
        ))
      }
    }
    spannedScope("shipBundle", null) {
      val moduleLayer = moduleLayerLoader.moduleLayer(allLayers, emptySet())
      // Each loaded layer is keyed by its selector converted back to the ship-level type, so the
      // bundle exposes the same selectors the caller asked for.
      val barrels = loadedLayers.map { (selector, loadedLayer) ->
        selector.toShipLayerSelector() to ShipLayer(loadedLayer.modules, loadedLayer.layer, emptyMap())
      }.toMap()
      // The descriptor's meta is converted to a map for the bundle.
      ShipBundle(moduleLayer, barrels, shipBundleDescriptor, shipBundleDescriptor.meta.toMap())
    }
  }
}
