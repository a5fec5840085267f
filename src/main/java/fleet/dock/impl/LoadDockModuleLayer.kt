/*
 * Turns a ship's module path into a module layer through an optional dock-supplied loader, and
 * fails with an error naming the ship when no loader was given.
 */
package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.util.modules.ModuleInfo

internal class LoadDockModuleLayer(
  private val dockModuleLayerLoader: ((Any, Set<ModuleInfo>) -> ModuleLayer)?,
  private val shipBundleDescriptor: ShipDescriptor,
) : (Set<ModuleInfo>) -> ModuleLayer {
  override fun invoke(modulePath: Set<ModuleInfo>): ModuleLayer {
    // A missing loader means the dock predates this ship's layout.
    requireNotNull(dockModuleLayerLoader) {
      "Ship ${shipBundleDescriptor.name} is incompatible with this Dock, Please update Fleet"
    }
    // The ship name is passed as the loader's untyped first argument.
    return dockModuleLayerLoader.invoke(shipBundleDescriptor.name, modulePath)
  }
}
