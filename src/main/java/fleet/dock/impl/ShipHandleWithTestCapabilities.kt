/*
 * Adds to ShipHandle a suspending within that runs a block given the Ship.
 */
package fleet.dock.impl

import fleet.dock.api.Ship
import fleet.dock.api.ShipHandle
import kotlinx.coroutines.CoroutineScope

interface ShipHandleWithTestCapabilities : ShipHandle {
  suspend fun within(body: suspend CoroutineScope.(Ship) -> Unit)
}
