/*
 * Registers the dock's HTTP routes on a Ktor routing tree. It covers dock-level endpoints (ship
 * descriptor, fleet URL handling, quit) and per-ship endpoints under ships/{id}. Most routes hand
 * off to handler objects that share one shipScope. Only "perform" is handled inline.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.PerformRequest
import fleet.net.HttpClientApi
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Deferred

/**
 * Implements (Routing) -> Unit, so an instance can be passed wherever a routing configuration
 * function is expected.
 */
internal class DockRoutes(
  private val localStorage: LocalStorage,
  private val dockApiVersion: String?,
  private val dockPaths: DockPaths,
  private val shipAutoUpdateEnabled: Boolean,
  private val runMode: RunMode,
  private val protocolHandler: Deferred<FleetProtocolHandler>,
  private val shipScope: ShipScope,
  private val recentShips: RecentShips,
  private val httpClient: HttpClientApi,
  private val dockExit: DockExit,
) : (Routing) -> Unit {
  override fun invoke(routing: Routing) {
    with(routing) {
      get("shipDescriptor", DefaultShipDescriptorHandler(localStorage, dockApiVersion, dockPaths, shipAutoUpdateEnabled))
      // The nested with blocks bring these four dependencies into scope as receivers for
      // handleHttpApiRequest.
      post("handleFleetUrl") { with(protocolHandler) { with(shipScope) { with(recentShips) { with(httpClient) { handleHttpApiRequest(runMode) } } } } }
      post("quit") { with(dockExit) { quitAndRespond() } }
      route("ships") {
        get("/", ListShipsHandler(shipScope))
        post("launch", LaunchShipHandler(shipScope))
        route("{id}") {
          get("/", GetShipHandler(shipScope))
          get("descriptor", ShipBundleDescriptorHandler(shipScope))
          post("shutdown", ShutdownShipHandler(shipScope))
          post("focus", FocusShipHandler(shipScope))
          post("showNotification", ShowNotificationHandler(shipScope))
          post("openFiles", OpenFilesHandler(shipScope))
          post("perform") {
            val request = call.receiveJson<PerformRequest>()
            // If getShip yields null, the route returns here and does nothing further.
            val (shipId, ship) = getShip(shipScope) ?: return@post
            // runCatching also catches CancellationException, which is why onFailure checks for it
            // below.
            runCatching {
              ship.perform(request.command, request.params).await()
            }.onSuccess {
              call.respondText(it ?: "Successfully performed action in ship ${shipId.id}")
            }.onFailure {
              // If the coroutine itself was cancelled, no response is sent. A
              // CancellationException while still active is reported as a 500.
              if (it is CancellationException && !isActive) {
                return@onFailure
              }
              // A null message leaves cause null, so the reply ends after the ship id, e.g.
              // "Failed to perform action in ship 7".
              val cause = it.message?.let { cause ->
                " with reason: $cause"
              }
              call.respondText("Failed to perform action in ship ${shipId.id}${cause ?: ""}", status = HttpStatusCode.InternalServerError)
            }
          }
        }
      }
    }
  }
}
