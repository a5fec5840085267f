/*
 * Waits for the deferred shell result and returns its proxy settings as a plain map.
 */
package fleet.dock.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class AwaitProxySettings(
  private val output: Deferred<ShellEnv>,
) : suspend (CoroutineScope) -> Map<String, String> {
  override suspend fun invoke(scope: CoroutineScope): Map<String, String> {
    // A null proxy map gives an empty map, and entries with null values are dropped.
    return (output.await().proxy ?: emptyMap()).mapNotNull { (name, value) -> value?.let { name to it } }.toMap()
  }
}
