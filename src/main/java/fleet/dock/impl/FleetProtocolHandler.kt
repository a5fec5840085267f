/*
 * Defines the contract for handlers that claim URLs through accepts and then open ships for them.
 * It also holds helpers those handlers share: a lazily created logger, URL parameter encoding, and
 * two ShipScope extensions. One extension launches a workspace server ship and the other a local
 * workspace ship, both with empty transient parameters.
 */
package fleet.dock.impl

import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.WorkspaceServerParams
import fleet.dock.connectors.empty
import fleet.dock.connectors.launchShip
import fleet.net.HttpClientApi
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.CoroutineScope

/**
 * Created on first use; OpenRemoteWorkspace logs through it as well.
 */
internal val protocolHandlerLogger: KLogger by lazy {
  KLoggers.logger(FleetProtocolHandler::class)
}

interface FleetProtocolHandler {

  /**
   * Callers use this to pick a handler before calling handle with the same URL.
   */
  fun accepts(url: String): Boolean

  suspend fun handle(
    urlString: String,
    shipScope: ShipScope,
    recentShips: RecentShips,
    httpClient: HttpClientApi,
    defaultShipDescriptor: ShipDescriptor,
    emptyArgsFallback: (suspend CoroutineScope.() -> Unit)? = null,
  )
}

/**
 * Percent-encodes with Ktor's defaults, so "a b" becomes "a%20b".
 */
fun urlEncode(value: String): String = value.encodeURLParameter()

/**
 * Passes args as the workspace arguments, with the other two WorkspaceArgs fields null. The
 * launched ship's result is not returned.
 */
internal fun ShipScope.openWorkspaceOnly(args: List<String>, shipBundleDescriptor: ShipDescriptor) {
  launchShip(shipBundleDescriptor,
             WorkspaceServerParams.type,
             WorkspaceServerParams.serializer(),
             WorkspaceServerParams.WorkspaceArgs(null, null, args.toList()),
             TransientShipParameters.empty())
}

internal fun ShipScope.openNewWorkspace(shipBundleDescriptor: ShipDescriptor, params: LocalWorkspaceParams) {
  launchShip(shipBundleDescriptor,
             LocalWorkspaceParams.type,
             LocalWorkspaceParams.serializer(),
             params,
             TransientShipParameters.empty())
}
