/*
 * Installs a context element that pairs shellEnvironment with the deferred environment, then runs
 * WithProxySettingsContext inside it, passing the proxy settings, the body and the environment.
 */
package fleet.dock.impl

import fleet.dock.api.DockContextElement
import fleet.dock.connectors.shellEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

// Runs the nested block with the shell environment installed in the coroutine context.
internal class WithShellEnvironmentContext(
  private val environment: Deferred<Map<String, String>>,
  private val proxySettings: Deferred<Map<String, String>>,
  private val body: suspend CoroutineScope.(
    environment: Deferred<Map<String, String>>,
    proxySettings: Deferred<Map<String, String>>,
  ) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Both deferreds are handed on unawaited, so this step never waits for them; the element is in
    // place before the inner block starts.
    withContext(
      DockContextElement(shellEnvironment, environment),
      WithProxySettingsContext(proxySettings, body, environment),
    )
  }
}
