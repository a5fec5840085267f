/*
 * Stops a ship on request by looking up its info through the ship scope, calling shutdown on its
 * handle, then sending plain confirmation text.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

// Shuts the running ship down; does nothing when no ship is found.
internal class ShutdownShipHandler(private val shipScope: ShipScope) :
  suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
  override suspend fun invoke(pipelineContext: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
    val (_, shipInfo) = pipelineContext.getShipInfo(shipScope) ?: return
    shipInfo.handle.shutdown()
    // Sent only after shutdown returns, so a throw from shutdown skips this confirmation.
    pipelineContext.call.respondText("Ship shutdown successfully")
  }
}
