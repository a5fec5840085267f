/*
 * Adapts a two-argument suspend body into a one-argument suspend function by always supplying the
 * stored ship scope.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import kotlinx.coroutines.CoroutineScope

internal class BindShipScope(
  private val body: suspend (CoroutineScope, ShipScope) -> Unit,
  private val shipScope: ShipScope,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    body(scope, shipScope)
  }
}
