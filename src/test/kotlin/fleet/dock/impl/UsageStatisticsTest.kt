/*
 * Checks that the dock's start and stop events are written to fus-events/DOCK.jsonl under the
 * caches only when reporting is neither restricted nor disallowed.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.connectors.LifecycleReports
import fleet.dock.connectors.fus.mainFusAllowedStateFlow
import fleet.dock.impl.network.createTrustManager
import fleet.net.HttpClientApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readLines

class UsageStatisticsTest {
  /**
   * Runs one app start/stop report inside withMainFus over the given caches, and setUp runs first
   * in the same scope so that it can change the context the report sees.
   */
  private suspend fun reportStartStop(caches: Path, setUp: suspend CoroutineScope.() -> Unit = {}) {
    withMainFus(caches, HttpClientApi(createTrustManager()) { null }, { it }, "1.0", { _, _ -> "id" }) {
      setUp()
      DockLifecycleReports.reportAppStartStop(LifecycleReports.AppType.Dock, DockStartupStatistics()) {}
    }
  }

  @Test
  fun `no event is kept while reporting is restricted or not allowed`(@TempDir caches: Path) = runBlocking {
    withReportingRestrictions(false) { reportStartStop(caches) }
    // Setting the allowed-state flow in the context to false before reporting keeps the events
    // from being written.
    reportStartStop(caches) { currentCoroutineContext()[mainFusAllowedStateFlow]!!.value.value = false }
    // This is checked before the unrestricted run, after which the directory exists.
    assertFalse(caches.resolve("fus-events").exists())
    reportStartStop(caches)
    // There is one line per event, in order, opening then closing.
    assertEquals(listOf("app.opened", "app.closed"),
                 caches.resolve("fus-events/DOCK.jsonl").readLines().map { Regex("\"event\":\"([^\"]+)\"").find(it)!!.groupValues[1] })
  }
}
