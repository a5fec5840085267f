/*
 * Pairs a ship launcher handle with an integer reference count.
 */
package fleet.dock.impl

import fleet.dock.api.ShipLauncher
import fleet.util.async.Handle

internal data class SharedShipLauncher(
  val refCount: Int,
  val handle: Handle<ShipLauncher>,
)
