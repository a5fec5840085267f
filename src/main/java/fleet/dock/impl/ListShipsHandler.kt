/*
 * Streams a JSON snapshot of the ship scope's ships through RunningShipsWriter, each converted to
 * a RunningShipInfoSerializable.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import fleet.dock.connectors.RunningShipInfoSerializable
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondTextWriter
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.runInterruptible

// Responds with all running ships as JSON, keyed by ship id.
internal class ListShipsHandler(
  private val shipScope: ShipScope,
) : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
  override suspend fun invoke(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    // Takes one snapshot of ships.value; if two keys share an id, mapKeys keeps the last.
    val data = shipScope.ships.value.mapKeys { it.key.id }.mapValues { (id, ship) ->
      val shipState = ship.handle.shipIfCompleted()?.state?.value?.let(::shipStateSerializable)
      RunningShipInfoSerializable(id, ship.shipType.type, ship.shipParams.config, shipState)
    }
    pipelineContext.call.respondTextWriter(contentType = ContentType.Application.Json) {
      // Runs the blocking write so that cancellation interrupts the thread instead of waiting for
      // it.
      runInterruptible(block = RunningShipsWriter(data, this))
    }
  }
}
