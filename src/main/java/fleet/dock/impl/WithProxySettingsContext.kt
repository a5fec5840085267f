/*
 * Runs body with both deferred maps inside a coroutine context that carries a DockContextElement
 * built from getProxySettings() and the proxySettings deferred.
 */
package fleet.dock.impl

import fleet.dock.api.DockContextElement
import fleet.dock.connectors.getProxySettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

internal class WithProxySettingsContext(
  private val proxySettings: Deferred<Map<String, String>>,
  private val body: suspend CoroutineScope.(
    environment: Deferred<Map<String, String>>,
    proxySettings: Deferred<Map<String, String>>
  ) -> Unit,
  private val environment: Deferred<Map<String, String>>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // body and any coroutines it starts see this element, and it is dropped once body returns.
    withContext(DockContextElement(getProxySettings(), proxySettings)) {
      body(environment, proxySettings)
    }
  }
}
