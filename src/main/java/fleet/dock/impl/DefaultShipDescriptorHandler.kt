/*
 * Serves the default ship descriptor as a Ktor pipeline handler: each call rebuilds the descriptor
 * from local storage, API version, paths and the auto-update flag, then streams it as JSON.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.connectors.ShipPluginDescriptorSerializer
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.util.serialization.defaultJson
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondTextWriter
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.runInterruptible

internal class DefaultShipDescriptorHandler(
  private val localStorage: LocalStorage,
  private val dockApiVersion: String?,
  private val dockPaths: DockPaths,
  private val shipAutoUpdateEnabled: Boolean,
) : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
  override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    val shipDescriptor = getDefaultShipDescriptor(
      localStorage,
      dockApiVersion,
      dockPaths,
      shipAutoUpdateEnabled
    )
    context.call.respondTextWriter(contentType = ContentType.Application.Json) {
      // Appending to the response writer can block, and runInterruptible turns cancellation of the
      // call into a thread interrupt instead of leaving it stuck.
      runInterruptible {
        append(defaultJson.encodeToString(ShipPluginDescriptorSerializer(), shipDescriptor))
      }
    }
  }
}
