/*
 * Usage-statistics event definitions and a timer for lifecycle reports.
 */
package fleet.dock.connectors

import fleet.reporting.fus.api.FusEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

object LifecycleReports {
  enum class AppType { Dock }

  val appOpenedEvent: FusEvent = FusEvent("lifecycle", "app.opened", listOf("app_type", "launch_time_ms"))
  val appClosedEvent: FusEvent = FusEvent("lifecycle", "app.closed", listOf("duration_ms"))

  /**
   * Runs [body], then hands [onDone] the milliseconds it took, also when it fails.
   */
  suspend fun timeMeasured(body: suspend CoroutineScope.() -> Unit, onDone: (Long) -> Unit) {
    val start = System.nanoTime()
    try {
      // coroutineScope waits for every child that body launches before the time is taken.
      coroutineScope(body)
    }
    finally {
      // Integer division truncates: 1,999,999 ns reports 1 ms.
      onDone((System.nanoTime() - start) / 1_000_000)
    }
  }
}

object IdMapReports {
  val report: FusEvent = FusEvent("id.map", "report", listOf("main_id", "jb_id"))
}
