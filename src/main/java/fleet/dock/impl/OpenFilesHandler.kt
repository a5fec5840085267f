/*
 * Handles an HTTP call that opens files in a ship. It resolves the ship, reads the request body as
 * text in the request's charset, and decodes the body into a list of paths. It then wraps the
 * paths in LocalWorkspaceParams, re-encodes them as JSON, and sends them to the ship's "openFiles"
 * action. The action's outcome is answered as a 200 text response or a 500 text response.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.util.async.catching
import fleet.util.serialization.defaultJson

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText

import kotlin.text.Charsets

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.serialization.encodeToString

/**
 * Handles the "openFiles" request: reads a list of paths from the body and asks the ship
 * to open them as a local workspace.
 */
internal class OpenFilesHandler(private val shipScope: ShipScope) :
  suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {

  override suspend fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    with(pipeline) {
      // If getShip yields null, the handler stops here and adds no response of its own.
      val (shipId, ship) = getShip(shipScope) ?: return

      // A request without a charset is read as UTF-8. A malformed Content-Type header becomes a
      // BadRequestException instead of a parse error.
      val charset = try {
        call.request.contentCharset() ?: Charsets.UTF_8
      }
      catch (cause: BadContentTypeFormatException) {
        throw BadRequestException(
          "Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}",
          cause)
      }

      // A missing body raises CannotTransformContentToTypeException before any decoding starts.
      val body = call.receiveNullable<ByteReadChannel>() ?: throw CannotTransformContentToTypeException(typeInfo<ByteReadChannel>().kotlinType!!)
      // The whole body is read into memory before decoding.
      val json = body.readRemaining().readText(charset)
      // A body that cannot be decoded is answered with 400 and the failure is rethrown.
      val paths = catching(DecodeOpenFilesPaths(json)).onFailure {
        call.respondText(it.message ?: "Invalid request", status = HttpStatusCode.BadRequest)
      }.getOrThrow()

      val localWorkspaceParams = LocalWorkspaceParams(paths = paths)
      val openLocalWorkspaceJson = defaultJson.encodeToString(localWorkspaceParams)
      // runCatching around await turns a failed action into a Result, so both outcomes are
      // answered below.
      val result = ship.perform("openFiles", mapOf("request" to openLocalWorkspaceJson)).runCatching { await() }
      result.onSuccess {
        // A null reply from the ship is replaced by a generic success message that names the ship
        // id.
        call.respondText(it ?: "Successfully performed action in ship ${shipId.id}")
      }
      result.onFailure {
        // A cancellation that arrives after this coroutine has stopped being active gets no
        // response. Any other failure gets a 500 response, with " with reason: <message>" appended
        // when the failure has a message.
        if (it !is CancellationException || isActive) {
          call.respondText("Failed to perform action in ship ${shipId.id}${it.message?.let { " with reason: $it" }.orEmpty()}", status = HttpStatusCode.InternalServerError)
        }
      }
    }
  }
}
