/*
 * Suspending function that waits for the deferred shell result and returns only its variable map.
 */
package fleet.dock.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class AwaitEnvironment(
  private val output: Deferred<ShellEnv>,
) : suspend (CoroutineScope) -> Map<String, String> {
  override suspend fun invoke(scope: CoroutineScope): Map<String, String> {
    return output.await().env
  }
}
