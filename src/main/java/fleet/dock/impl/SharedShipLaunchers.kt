/*
 * Declares a way to run a suspending body with a ship launcher chosen by descriptor.
 */
package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipLauncher
import kotlinx.coroutines.CoroutineScope

interface SharedShipLaunchers {
  suspend fun withShipLauncher(descriptor: ShipDescriptor, body: suspend CoroutineScope.(ShipLauncher) -> Unit)
}
