/*
 * Answers a launch request by decoding the body into a LaunchShipRequest and looking its ship id
 * up in the scope's current ships map. An unknown id launches a new ship and answers with its
 * state. A known id reuses the existing handle and answers with 409 Conflict and that ship's
 * state. On either path, a failed await is answered with 500 and a failure body built from the
 * throwable.
 */
package fleet.dock.impl

import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LaunchShipRequest
import fleet.dock.connectors.empty
import fleet.util.async.catching
import fleet.util.serialization.defaultJson

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal class LaunchShipHandler(
  private val shipScope: ShipScope,
) : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
  override suspend fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, body: Unit) {
    with(pipeline) {
      // The body is read first; only a failed decode is answered with 400
      val json = call.receiveText()
      val launchShipRequest = catching {
        defaultJson.decodeFromString<LaunchShipRequest>(json)
      }.onFailure { e ->
        call.respondText(e.message ?: "Invalid request", status = HttpStatusCode.BadRequest)
      }.getOrThrow()

      val shipId = ShipId(launchShipRequest.shipId)
      // ships.value is read once, and a ship missing from the map, or one whose handle is null,
      // takes the launch path.
      val existingShipHandle = shipScope.ships.value[shipId]?.handle
      when (existingShipHandle) {
        null -> {
          // Each new launch gets its own fresh, empty transient parameters.
          val sharedParameters = TransientShipParameters.empty()
          // The request's raw fields are wrapped in ShipType and ShipParams, and the same shipId
          // used for the lookup is passed in.
          val handle = shipScope.launchShip(
            launchShipRequest.descriptor,
            ShipType(launchShipRequest.shipType),
            ShipParams(launchShipRequest.shipParams),
            sharedParameters,
            shipId
          )
          catching(AwaitLaunchedShip(handle))
            .onFailure { throwable ->
              call.respondText(ContentType.Application.Json, HttpStatusCode.InternalServerError, LaunchFailureJson(throwable))
            }
            .onSuccess { ship ->
              call.respondText(ContentType.Application.Json, provider = LaunchedShipStateJson(ship))
            }
        }
        else -> {
          // A reused ship is answered with 409, unlike the launch path, which keeps respondText's
          // default status.
          catching(AwaitExistingShip(existingShipHandle))
            .onFailure { throwable ->
              call.respondText(ContentType.Application.Json, HttpStatusCode.InternalServerError, ExistingShipFailureJson(throwable))
            }
            .onSuccess { ship ->
              call.respondText(ContentType.Application.Json, HttpStatusCode.Conflict, ExistingShipStateJson(ship))
            }
        }
      }
    }
  }
}
