/*
 * Holds every input the HTTP API server needs, so that starting it can be stored and passed around
 * as one suspending function value. Invoking it builds a ServeHttpApi from these fields and hands
 * it, together with the CSRF token file, to withDockConfigurationFile.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

// Runs the HTTP API body while holding the dock configuration file derived from the CSRF token file.
internal class ServeWithCsrfTokenFile(
  val csrfTokenFile: Path?,
  val shipScopeDeferred: Deferred<ShipScope>,
  val recentShipsDeferred: Deferred<RecentShips>,
  val host: String,
  val port: Int,
  val httpClientApi: HttpClientApi,
  val localStorage: LocalStorage,
  val dockApiVersion: String?,
  val dockPaths: DockPaths,
  val shipAutoUpdateEnabled: Boolean,
  val dockExit: DockExit,
  val runMode: RunMode,
  val protocolHandler: Deferred<FleetProtocolHandler>,
  val addressFile: Path?,
  val body: suspend CoroutineScope.(exclusivityResult: ExclusivityResult) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  /**
   * Both csrfTokenFile and addressFile must be non-null by now: each !! is evaluated while the
   * arguments are built. A null in either throws NullPointerException before
   * withDockConfigurationFile is called.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // ServeHttpApi takes its arguments by position, so their order here must match its
    // constructor.
    withDockConfigurationFile(
      csrfTokenFile!!,
      ServeHttpApi(
        shipScopeDeferred,
        recentShipsDeferred,
        host,
        port,
        httpClientApi,
        localStorage,
        dockApiVersion,
        dockPaths,
        shipAutoUpdateEnabled,
        dockExit,
        runMode,
        protocolHandler,
        addressFile!!,
        csrfTokenFile,
        body
      )
    )
  }
}
