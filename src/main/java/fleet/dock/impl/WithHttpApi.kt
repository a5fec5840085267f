/*
 * Runs a caller-supplied block while an embedded CIO HTTP server serves the dock's routes, and
 * stops that server once the block returns or fails. The server is built with a cross-origin
 * filter, a CSRF check keyed by the given token, trailing-slash tolerance and a DockRoutes router.
 * Its coroutine context carries the ship scope, recent ships, local storage, paths and the
 * auto-update flag, so handlers can read them from the context. The remaining helpers are used
 * inside request handlers: they look up a ship by the "id" path parameter and answer 404 when it
 * is missing, report a deferred action's outcome, and decode JSON bodies, answering 400 on
 * failure.
 */
package fleet.dock.impl

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.connectors.ShipStateSerializable
import fleet.dock.connectors.creationTime
import fleet.dock.connectors.directories
import fleet.dock.connectors.isPersistent
import fleet.dock.connectors.lastLoadedTime
import fleet.dock.connectors.name
import fleet.dock.connectors.shipAutoUpdateEnabledKey
import fleet.dock.connectors.workspaceHost
import fleet.dock.connectors.workspaceId
import fleet.dock.connectors.workspacePort
import fleet.net.HttpClientApi
import fleet.net.createCSRFApplicationPlugin
import fleet.preferences.isFleetDevMode
import fleet.util.async.catching

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.call
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.IgnoreTrailingSlash
import io.ktor.server.routing.routing
import io.ktor.util.pipeline.PipelineContext

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext
import kotlin.reflect.typeOf

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Returns whatever body returns. With the default port 0 the operating system picks a free port,
 * and body receives the real bound port.
 */
internal suspend fun <T> withHttpApi(
  host: String,
  port: Int = 0,
  shipScope: ShipScope,
  recentShips: RecentShips,
  httpClient: HttpClientApi,
  csrfToken: String,
  localStorage: LocalStorage,
  dockApiVersion: String?,
  dockPaths: DockPaths,
  shipAutoUpdateEnabled: Boolean,
  dockExit: DockExit,
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
  body: suspend CoroutineScope.(host: String, port: Int) -> T,
): T {
  val forbidCrossOriginRequests: ApplicationPlugin<Unit> = createApplicationPlugin(
    "Forbid cross-origin requests",
    ForbidCrossOriginRequests
  )

  // These elements are merged into the server's parent context, so they are visible to every
  // request coroutine alongside the caller's context.
  val scopeContext = shipScope +
                     recentShips +
                     localStorage +
                     dockPaths +
                     DockContextElement(key = shipAutoUpdateEnabledKey, value = shipAutoUpdateEnabled)

  // The caller's current context becomes the parent, so cancelling the caller also reaches the
  // server's coroutines.
  val server = cioEngine(
    currentCoroutineContext() + CoroutineName("DockServer") + scopeContext,
    host,
    port
  ) {
    // Plugins run in installation order: the cross-origin filter and CSRF check see each request
    // before routing does.
    install(forbidCrossOriginRequests)
    install(createCSRFApplicationPlugin(csrfToken))
    install(IgnoreTrailingSlash)
    routing(DockRoutes(
      localStorage,
      dockApiVersion,
      dockPaths,
      shipAutoUpdateEnabled,
      runMode,
      protocolHandler,
      shipScope,
      recentShips,
      httpClient,
      dockExit,
    ))
  }
  // wait = false returns at once instead of blocking until shutdown, so the body can run while the
  // server serves.
  server.start(wait = false)
  try {
    // The first resolved connector gives the address actually bound. For example, a requested port
    // of 0 comes back as the assigned port.
    val (realHost, realPort) = server.resolvedConnectors().first().let { it.host to it.port }
    // coroutineScope makes body wait for any children it launches, so the server is still up while
    // they run.
    return coroutineScope {
      body(realHost, realPort)
    }
  } finally {
    // Stopping blocks the calling thread, so it runs on the IO dispatcher, and NonCancellable lets
    // it run when the coroutine is cancelled. The 200 ms grace and 300 ms timeout keep shutdown
    // short even while calls are still in flight.
    withContext(Dispatchers.IO + NonCancellable) { server.stop(200L, 300L) }
  }
}

/**
 * Builds, but does not start, a CIO server with a single connector on the given host and port,
 * running main as its only module.
 */
private fun cioEngine(parentContext: CoroutineContext, host: String, port: Int, main: Application.() -> Unit): ApplicationEngine {
  val environment = applicationEngineEnvironment {
    parentCoroutineContext = parentContext

    // Watch paths are only kept in dev mode
    if (!isFleetDevMode) {
      watchPaths = listOf()
    }

    module(main)

    connectors += EngineConnectorBuilder().apply {
      this.host = host
      this.port = port
    }
  }
  return embeddedServer(CIO, environment)
}

/**
 * Copies the ShipState fields, in constructor order, into the serializable form sent over HTTP.
 */
internal fun shipStateSerializable(shipState: ShipState): ShipStateSerializable = ShipStateSerializable(shipState.name,
                                                                                               shipState.creationTime,
                                                                                               shipState.lastLoadedTime,
                                                                                               shipState.isPersistent,
                                                                                               shipState.workspaceId,
                                                                                               shipState.workspaceHost,
                                                                                               shipState.workspacePort,
                                                                                               shipState.directories
)

/**
 * Adds a second check to getShipInfo. A known ship whose handle has not completed gets a 404
 * "hasn't started yet" response and a null result.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.getShip(shipScope: ShipScope): Pair<ShipId, Ship>? {
  val (shipId, shipInfo) = getShipInfo(shipScope) ?: return null
  val ship = shipInfo.handle.shipIfCompleted()
  if (ship == null) {
    call.respondText(
      text = "Ship with id ${shipId.id} hasn't started yet",
      status = HttpStatusCode.NotFound
    )
    return null
  }
  return shipId to ship
}

/**
 * Returns null after responding 404 when no running ship has the requested id. Callers must then
 * stop without responding again.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.getShipInfo(shipScope: ShipScope): Pair<ShipId, RunningShipInfo>? {
  // Relies on the route declaring an id parameter. Without one, the !! throws.
  val shipId = ShipId(call.parameters["id"]!!)
  // Reads the current snapshot of the ships map, so a ship added after this line is not seen.
  val shipInfo = shipScope.ships.value[shipId]
  if (shipInfo == null) {
    call.respondText(
      text = "Ship with id ${shipId.id} doesn't exist",
      status = HttpStatusCode.NotFound
    )
    return null
  }
  return shipId to shipInfo
}

/**
 * Waits for the action's result and turns it into an HTTP reply.
 */
private suspend inline fun PipelineContext<Unit, ApplicationCall>.respondWith(shipResult: Deferred<Any>, shipId: ShipId) {
  shipResult.runCatching { await() }.apply {
    onSuccess {
      // A string result becomes the body. A null one is replaced by a generic success text.
      call.respondText((it as String?) ?: "Successfully performed action in ship ${shipId.id}")
    }
    onFailure {
      // a cancellation is only reported while the call's scope is still active
      when {
        it is CancellationException && !isActive -> { /* ignore */ }
        else ->{
          // For example, if ship 7 fails with message "boom", the reply is a 500 with "Failed to
          // perform action in ship 7 with reason: boom".
          call.respondText(
            "Failed to perform action in ship ${shipId.id}${it.message?.let { " with reason: $it" } ?: ""}",
            status = HttpStatusCode.InternalServerError
          )
        }
      }
    }
  }
}

/**
 * Reads the whole body as text and decodes it into T.
 */
internal suspend inline fun <reified T : Any> ApplicationCall.receiveJson(): T {
  val jsonString = receiveText()
  return catching(DecodeJson<T>(jsonString, typeOf<T>())).onFailure {
    // The 400 response is sent before getOrThrow rethrows, so callers must not respond again after
    // the exception.
    respondText(it.message ?: "Invalid request", status = HttpStatusCode.BadRequest)
  }.getOrThrow()
}
