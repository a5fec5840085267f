/*
 * Relays an HTTP request body to a ship as a notification, serving as a suspending pipeline
 * handler. The JSON-encoded message is wrapped in a ThrowableHolder, serialized, and passed under
 * the "error" key to the ship's showNotification action. The awaited result becomes the response
 * text, and a failure becomes a 500 response naming the ship.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import fleet.util.ThrowableHolder
import fleet.util.async.catching
import fleet.util.serialization.defaultJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.serialization.encodeToString

internal class ShowNotificationHandler(
  private val shipScope: ShipScope,
) : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
  override suspend fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
    // Stops here when getShip yields no ship for this call.
    val (shipId, ship) = pipeline.getShip(shipScope) ?: return

    // the body is a JSON string; a malformed body is answered with 400 and the failure is rethrown
    val json = pipeline.call.receiveText()
    val message = catching { defaultJson.decodeFromString<String>(json) }
      .onFailure { e ->
        pipeline.call.respondText(e.message ?: "Invalid request", status = HttpStatusCode.BadRequest)
      }
      .getOrThrow()

    val throwableHolder = ThrowableHolder(message, "DockHttpApi", null, null, emptyList())
    val throwableHolderJson = defaultJson.encodeToString(throwableHolder)

    val shipResult = ship.perform("showNotification", mapOf("error" to throwableHolderJson))
    // runCatching also catches cancellation, so the onFailure branch decides whether a cancelled
    // action still gets a response.
    runCatching { shipResult.await() }
      .onSuccess { result ->
        pipeline.call.respondText(result ?: "Successfully performed action in ship ${shipId.id}")
      }
      .onFailure { t ->
        // a cancellation is only reported while the pipeline itself is still active
        if (t !is CancellationException || pipeline.isActive) {
          // For a failure with message "timeout", the text ends with " with reason: timeout"; a
          // null message adds nothing.
          pipeline.call.respondText("Failed to perform action in ship ${shipId.id}${t.message?.let { " with reason: $it" } ?: ""}", status = HttpStatusCode.InternalServerError)
        }
      }
  }
}
