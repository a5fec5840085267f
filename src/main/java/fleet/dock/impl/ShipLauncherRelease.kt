package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipLauncher
import fleet.util.AtomicRef
import fleet.util.async.Handle

// Drops the entry and marks its handle for termination when the last reference is released.
internal class ShipLauncherRelease(
  private val versionToTerminateRef: AtomicRef<Handle<ShipLauncher>?>,
) : (ShipDescriptor, SharedShipLauncher?) -> SharedShipLauncher? {
  /**
   * A null launcher throws here, so each release must follow an acquisition.
   */
  override fun invoke(key: ShipDescriptor, launcher: SharedShipLauncher?): SharedShipLauncher? =
    if (launcher!!.refCount == 1) {
      // Only the handle is recorded; termination is not done here.
      versionToTerminateRef.set(newValue = launcher.handle)
      null
    }
    else launcher.copy(refCount = launcher.refCount - 1)
}
