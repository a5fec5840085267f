/*
 * Runs a suspending body with the given paths, using the caller's scope as receiver.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runWithDockPaths(
  body: suspend CoroutineScope.(DockPaths) -> Unit,
  dockPaths: DockPaths,
) = body(dockPaths)
