/*
 * Adapts an existing ship's handle into a suspend function over a scope that returns the awaited
 * ship.
 */
package fleet.dock.impl

import fleet.dock.api.Ship
import fleet.dock.api.ShipHandle
import kotlinx.coroutines.CoroutineScope

internal class AwaitExistingShip(
  private val existingShipHandle: ShipHandle,
) : suspend (CoroutineScope) -> Ship {
  /**
   * The scope argument is unused.
   */
  override suspend fun invoke(scope: CoroutineScope): Ship {
    return existingShipHandle.await()
  }
}
