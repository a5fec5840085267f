/*
 * Starts the dock HTTP API once the ship scope and recent ships are ready. It writes the bound
 * address and a freshly generated CSRF token to files, then runs the supplied body while the
 * server resource stays open.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import fleet.net.generateCSRFToken
import fleet.util.async.async
import fleet.util.async.resource
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Is itself a suspend function of a CoroutineScope, so callers invoke an instance directly.
 */
internal class ServeHttpApi(
  private val shipScopeDeferred: Deferred<ShipScope>,
  private val recentShipsDeferred: Deferred<RecentShips>,
  private val host: String,
  private val port: Int,
  private val httpClientApi: HttpClientApi,
  private val localStorage: LocalStorage,
  private val dockApiVersion: String?,
  private val dockPaths: DockPaths,
  private val shipAutoUpdateEnabled: Boolean,
  private val dockExit: DockExit,
  private val runMode: RunMode,
  private val protocolHandler: Deferred<FleetProtocolHandler>,
  private val addressFile: Path,
  private val csrfTokenFile: Path,
  private val body: suspend (CoroutineScope, ExclusivityResult) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The resource value is the host and port reported by withHttpApi, not the configured host and
    // port fields.
    resource<Pair<String, Int>> { continuation ->
      val csrfToken = generateCSRFToken()
      val shipScope = shipScopeDeferred.await()
      val recentShips = recentShipsDeferred.await()
      withHttpApi(
        host,
        port,
        shipScope,
        recentShips,
        httpClientApi,
        csrfToken,
        localStorage,
        dockApiVersion,
        dockPaths,
        shipAutoUpdateEnabled,
        dockExit,
        runMode,
        protocolHandler,
      ) { realHost, realPort ->
        val address = "$realHost:$realPort"
        println("Dock HTTP Api listening to $address")
        // Blocking file work runs on the IO dispatcher
        runInterruptible(
          Dispatchers.IO,
          WriteAddressAndCsrfToken(addressFile, address, csrfTokenFile, csrfToken)
        )
        // Continuing only after both files are written means the resource is produced only once
        // they exist.
        continuation(realHost to realPort)
      }
    }.async().use {
      // The body is always given SUCCESS here.
      body(this, ExclusivityResult.SUCCESS)
    }
  }
}
