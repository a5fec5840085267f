/*
 * Calls the stored body with the scope as receiver and the stored recent ships, suspending until
 * it returns.
 */
package fleet.dock.impl

import fleet.dock.api.RecentShips
import kotlinx.coroutines.CoroutineScope

internal class RunWithRecentShips(
  private val body: suspend CoroutineScope.(RecentShips) -> Unit,
  private val recentShips: RecentShips,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    scope.body(recentShips)
  }
}
