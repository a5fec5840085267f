/*
 * Asks DockExit to quit with code 0 and only then responds 200 OK, so the quit call always comes
 * before the response.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

context(dockExit: DockExit)
internal suspend fun PipelineContext<Unit, ApplicationCall>.quitAndRespond() {
  dockExit.quit(0)
  call.respond(HttpStatusCode.OK)
}
