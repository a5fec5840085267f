/*
 * Serves a ship's bundle descriptor over HTTP: the handler looks up ship info through the ship
 * scope, answers 404 when that lookup yields null, and otherwise encodes the descriptor with the
 * shared JSON configuration.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import fleet.dock.connectors.ShipPluginDescriptorSerializer
import fleet.util.serialization.defaultJson

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

// Responds with the running ship's bundle descriptor as JSON, or 404 when no ship is found.
internal class ShipBundleDescriptorHandler(private val shipScope: ShipScope) :
  suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
  override suspend fun invoke(pipelineContext: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
    val ship = pipelineContext.getShipInfo(shipScope)
    if (ship == null) {
      pipelineContext.call.respond(HttpStatusCode.NotFound)
    }
    else {
      pipelineContext.call.respondText(ContentType.Application.Json) {
        // Only the shipBundleDescriptor of the pair's second element is encoded; the first element
        // is not used here.
        defaultJson.encodeToString(ShipPluginDescriptorSerializer(), ship.second.shipBundleDescriptor)
      }
    }
  }
}
