/*
 * Parses and dispatches links of the dock's own URL scheme. openLink builds open links, and parse
 * splits a string into an action and its query parameters. accepts checks the action and, for
 * remote links, that lobby, session and workspace are all non-blank, and handle checks acceptance
 * again before acting. Open and workspace links go to the ship scope with the default descriptor,
 * while remote links run an OpenRemoteWorkspace, limited by maxLobbyDelayMs, inside handle's
 * coroutine scope.
 */
package fleet.dock.impl

import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.net.HttpClientApi
import fleet.rpc.relay.jwt.JWKThumbprint
import fleet.util.UID
import io.ktor.http.Parameters
import io.ktor.http.parseQueryString
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal const val LINK_SCHEME = "dock"

/**
 * The link that opens [paths] in a new workspace.
 */
internal fun openLink(paths: List<String>): String =
  "$LINK_SCHEME://open" + paths.joinToString("&", prefix = if (paths.isEmpty()) "" else "?") { "path=" + urlEncode(it) }

/**
 * Handles the dock's links:
 * - `dock://open?path=P&path=Q` opens the local paths in a new workspace;
 * - `dock://workspace?arg=A&arg=B` opens a workspace from plain arguments;
 * - `dock://remote?lobby=URL&session=THUMBPRINT&workspace=ID` connects to a remote workspace through
 *   the lobby at URL.
 * An open or workspace link with no arguments runs the fallback, where one is given.
 */
internal class FleetProtocolHandlerImpl(private val maxLobbyDelayMs: Long = 1000) : FleetProtocolHandler {
  private class Link(val action: String, val parameters: Parameters)

  /**
   * URI throws on malformed text, and runCatching maps that to null so accepts answers false. The
   * return null inside the lambda leaves parse directly.
   */
  private fun parse(url: String): Link? = runCatching {
    val uri = URI(url.trim())
    if (uri.scheme != LINK_SCHEME) return null
    val action = uri.host ?: uri.authority ?: return null
    Link(action, parseQueryString(uri.rawQuery.orEmpty()))
  }.getOrNull()

  override fun accepts(url: String): Boolean {
    val link = parse(url) ?: return false
    // Open and workspace links with no arguments are still accepted, because handle routes them to
    // the fallback.
    return when (link.action) {
      "open", "workspace" -> true
      "remote" -> listOf("lobby", "session", "workspace").all { !link.parameters[it].isNullOrBlank() }
      else -> false
    }
  }

  override suspend fun handle(
    urlString: String,
    shipScope: ShipScope,
    recentShips: RecentShips,
    httpClient: HttpClientApi,
    defaultShipDescriptor: ShipDescriptor,
    emptyArgsFallback: (suspend CoroutineScope.() -> Unit)?,
  ) {
    require(accepts(urlString)) { "Unsupported link: $urlString" }
    // accepts has just succeeded on the same string, so parse cannot return null here.
    val link = parse(urlString)!!
    coroutineScope {
      when (link.action) {
        "open" -> {
          val paths = link.parameters.getAll("path").orEmpty()
          // With no fallback, an accepted link without paths does nothing.
          if (paths.isEmpty()) emptyArgsFallback?.invoke(this)
          else shipScope.openNewWorkspace(defaultShipDescriptor, LocalWorkspaceParams(paths = paths))
        }
        "workspace" -> {
          val args = link.parameters.getAll("arg").orEmpty()
          if (args.isEmpty()) emptyArgsFallback?.invoke(this)
          else shipScope.openWorkspaceOnly(args, defaultShipDescriptor)
        }
        "remote" -> {
          protocolHandlerLogger.info { "connecting to workspace ${link.parameters["workspace"]} through ${link.parameters["lobby"]}" }
          // The three !! below hold because accepts required each of these parameters to be
          // non-blank.
          OpenRemoteWorkspace(
            maxDelay = maxLobbyDelayMs,
            shipScope = shipScope,
            workspaceId = UID.fromString(link.parameters["workspace"]!!),
            session = JWKThumbprint(link.parameters["session"]!!),
            lobby = link.parameters["lobby"]!!,
            httpClient = httpClient,
          )(this)
        }
      }
    }
  }
}
