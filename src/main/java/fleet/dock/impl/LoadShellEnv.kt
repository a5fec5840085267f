/*
 * Suspending loader that reads the shell environment through the printenv file found by the
 * distribution layout.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.FleetDistributionLayout
import kotlinx.coroutines.CoroutineScope

internal class LoadShellEnv(
  private val distributionLayout: FleetDistributionLayout,
) : suspend (CoroutineScope) -> ShellEnv {
  override suspend fun invoke(scope: CoroutineScope): ShellEnv {
    val printenvFile = distributionLayout.printenvFile()
    return loadShellEnvironment(printenvFile)
  }
}
