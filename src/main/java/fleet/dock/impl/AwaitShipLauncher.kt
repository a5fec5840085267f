/*
 * Suspends until the handle yields its ShipLauncher, then runs body with it in the caller's scope.
 */
package fleet.dock.impl

import fleet.dock.api.ShipLauncher
import fleet.util.async.Handle
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.awaitShipLauncher(
  body: suspend CoroutineScope.(ShipLauncher) -> Unit,
  handle: Handle<ShipLauncher>,
) {
  body(handle.await())
}
