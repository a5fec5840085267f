package fleet.dock.impl

import fleet.dock.api.ShipScope

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

import java.util.concurrent.CancellationException

import kotlinx.coroutines.isActive

// Asks the ship to perform "focus" and reports the outcome; does nothing when no ship is found.
internal class FocusShipHandler(private val shipScope: ShipScope) :
  suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
  /**
   * No request body is read; the command is always "focus".
   */
  override suspend fun invoke(pipelineContext: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
    val (shipId, ship) = pipelineContext.getShip(shipScope) ?: return
    // perform is called outside runCatching, so an exception thrown by perform itself escapes
    // instead of becoming a 500.
    val shipResult = ship.perform("focus")
    // runCatching also captures cancellation, so the failure branch must decide whether to answer
    // at all.
    runCatching { shipResult.await() }.onSuccess {
      // A non-null result is sent as is; a null result falls back to the
      // generic success message.
      pipelineContext.call.respondText(it ?: "Successfully performed action in ship ${shipId.id}")
    }.onFailure { error ->
      // A cancellation is only reported while the call itself is still active.
      if (error !is CancellationException || pipelineContext.isActive) {
        // Failures reply with 500, appending the error message only when one exists, e.g. "Failed
        // to perform action in ship 7 with reason: timeout".
        pipelineContext.call.respondText(
          text = "Failed to perform action in ship ${shipId.id}${error.message?.let { " with reason: $it" } ?: ""}",
          status = HttpStatusCode.InternalServerError
        )
      }
    }
  }
}
