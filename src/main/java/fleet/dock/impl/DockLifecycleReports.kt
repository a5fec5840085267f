/*
 * Logs app opened and closed usage events around a body of work, inside a tracing span. The opened
 * event carries the time elapsed since JVM start, then the body runs under a timed wrapper whose
 * callback logs the closed event.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.connectors.LifecycleReports
import fleet.dock.connectors.fus.FusApiKind
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.impl.logDirect
import fleet.tracing.spannedScope
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.coroutineContext

object DockLifecycleReports {
    suspend fun reportAppStartStop(
        appType: LifecycleReports.AppType,
        startupStatistics: DockStartupStatistics,
        body: suspend CoroutineScope.() -> Unit,
    ) {
        // Null when the context holds no main FusApi element, which requireNotNull turns into an
        // IllegalArgumentException.
        val mainFusApi = coroutineContext[FusApiKind.Main.contextKey]?.value
        requireNotNull(mainFusApi) { "Fus Api should be on coroutine context" }
        reportAppStartStop(mainFusApi, appType, startupStatistics, body)
    }

    suspend fun reportAppStartStop(
        mainFusApi: FusApi,
        appType: LifecycleReports.AppType,
        startupStatistics: DockStartupStatistics,
        body: suspend CoroutineScope.() -> Unit,
    ) = spannedScope("reportAppStartStop") {
        val startTimeMs = startupStatistics.jvmStartTimeMs()
        // Launch time is wall-clock now minus JVM start, e.g. a start at 1000 ms read at 4500 ms
        // gives 3500 ms.
        val launchTimeMs = System.currentTimeMillis() - startTimeMs
        LifecycleReports.appOpenedEvent.logDirect(mainFusApi.eventLogger, null, appType, launchTimeMs)
        // The callback receives the measured open duration and logs the closed event with it.
        LifecycleReports.timeMeasured(body) { openDuration ->
            LifecycleReports.appClosedEvent.logDirect(mainFusApi.eventLogger, null, openDuration)
        }
    }
}
