/*
 * Installs Fus reporting settings into the coroutine context for a block: the reporting flag keeps
 * the outermost value, while each allowed-state call creates a new flow.
 */
package fleet.dock.impl

import fleet.dock.api.DockContextElement
import fleet.dock.connectors.fus.reportingEnabled as reportingEnabledKey
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

suspend fun withReportingRestrictions(reportingEnabled: Boolean, body: suspend CoroutineScope.() -> Unit) {
  val oldEnabled = coroutineContext[reportingEnabledKey]?.value
  when {
    oldEnabled != null -> {
      // A conflicting nested value is ignored and logged with a Throwable to capture the stack;
      // for example, an outer true with an inner false still runs body with true.
      if (oldEnabled != reportingEnabled) {
        SharedFusState.logger.error(Throwable()) { "Reporting restrictions are already set. New restrictions will not be applied. Old value: $oldEnabled, new value: $reportingEnabled" }
      }
      coroutineScope(body)
    }
    else -> withContext(DockContextElement(reportingEnabledKey, reportingEnabled)) {
      body()
    }
  }
}

suspend fun withFusAllowedStateFlow(
  key: DockContextElement.Key<MutableStateFlow<Boolean?>>,
  body: suspend CoroutineScope.(stateFlow: MutableStateFlow<Boolean?>) -> Unit,
) = coroutineScope {
  // Starts at null on every call, and the same instance is both passed to body and placed in the
  // context under key.
  val stateFlow = MutableStateFlow<Boolean?>(null)
  withContext(DockContextElement(key, stateFlow)) {
    body(stateFlow)
  }
}
