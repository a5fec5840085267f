/*
 * Installs an onCall hook that answers 403 Forbidden to any request carrying an Origin header.
 */
package fleet.dock.impl

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.PluginBuilder
import io.ktor.server.response.respond

internal object ForbidCrossOriginRequests : (PluginBuilder<Unit>) -> Unit {
  override fun invoke(pluginBuilder: PluginBuilder<Unit>) {
    pluginBuilder.apply {
      onCall { call ->
        call.request.headers.getAll(HttpHeaders.Origin)?.let {
          // getAll gives null when the header is absent, so only a non-empty value list is
          // rejected.
          if (it.isNotEmpty()) call.respond(HttpStatusCode.Forbidden)
        }
      }
    }
  }
}
