package fleet.dock.impl

import fleet.dock.api.ShipScope

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

// Responds with the ship's descriptor as JSON; does nothing when no ship is found.
internal class GetShipHandler(private val shipScope: ShipScope) :
  suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
  /**
   * Runs as a route handler. The Unit subject carries no data, so everything it needs comes from
   * the call and the ship scope.
   */
  override suspend fun invoke(pipelineContext: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
    // The ship id is discarded; only the ship object feeds the response body, which is produced by
    // the provider when the text is written.
    val (_, ship) = pipelineContext.getShip(shipScope) ?: return
    // No status is given, so respondText sends its default of 200 OK.
    pipelineContext.call.respondText(ContentType.Application.Json, provider = ShipStateJson(ship))
  }
}
