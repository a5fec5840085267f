/*
 * Handles an HTTP API call in a way that depends on the run mode. In default mode it reads the
 * whole request body as text in the request's charset. It passes that text to the awaited protocol
 * handler, together with the ship scope, recent ships and HTTP client from the context and a
 * default ship descriptor, and then replies 200. The other modes answer 501 Not Implemented, and
 * two of them write a JSON body through a writer specific to the mode.
 */
package fleet.dock.impl

import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.net.HttpClientApi
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.response.respondTextWriter
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import kotlin.text.Charsets
import kotlinx.coroutines.Deferred

context(protocolHandler: Deferred<FleetProtocolHandler>, shipScope: ShipScope, recentShips: RecentShips, httpClient: HttpClientApi)
internal suspend fun PipelineContext<Unit, ApplicationCall>.handleHttpApiRequest(runMode: RunMode) {
  when (runMode) {
    RunMode.Default -> {
      // The charset falls back to UTF-8 when Content-Type names no charset, and a malformed
      // Content-Type header becomes a 400 Bad Request rather than an unhandled parse error.
      val charset = try {
        call.request.contentCharset() ?: Charsets.UTF_8
      }
      catch (cause: BadContentTypeFormatException) {
        throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", cause)
      }

      // The body is read completely into one string, so a large body is held in memory. If
      // receiving gives null, CannotTransformContentToTypeException is thrown.
      val fleetLink = call.receiveNullable<ByteReadChannel>()?.readRemaining()?.readText(charset)
                      ?: throw CannotTransformContentToTypeException(typeInfo<ByteReadChannel>().kotlinType!!)


      // await suspends until the handler is ready. OK is sent only after handle returns, so an
      // exception from handle skips the 200 response.
      protocolHandler.await().handle(fleetLink, shipScope, recentShips, httpClient, getDefaultShipDescriptor(coroutineContext))

      call.respond(HttpStatusCode.OK)
    }

    is RunMode.PostInstallation -> {
      // The 501 status still comes with a JSON body produced by the writer.
      call.respondTextWriter(contentType = ContentType.Application.Json, status = HttpStatusCode.NotImplemented) {
        PostInstallationResponseWriter(runMode)(this)
      }
    }

    RunMode.PreUninstallation -> {
      call.respondTextWriter(contentType = ContentType.Application.Json, status = HttpStatusCode.NotImplemented) {
        PreUninstallationResponseWriter(this)()
      }
    }
    // This mode sends only the 501 status, with no body.
    RunMode.GenerateAppCdsClassList -> {
      call.respond(HttpStatusCode.NotImplemented)
    }
  }




}
