/*
 * Connects to a remote workspace through a lobby. It first polls the lobby with the session
 * thumbprint until a ship descriptor comes back. It then launches a ship that joins the given
 * workspace through the same lobby and returns that ship's handle. Being a suspend function type,
 * an instance is called like a function with a coroutine scope, though the scope is not used.
 */
package fleet.dock.impl

import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipScope
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.empty
import fleet.dock.connectors.launchShip
import fleet.dock.connectors.shipDescriptorFromLobby
import fleet.net.HttpClientApi
import fleet.rpc.relay.jwt.JWKThumbprint
import fleet.util.UID
import fleet.util.async.DelayStrategy
import fleet.util.async.spin
import kotlinx.coroutines.CoroutineScope

internal class OpenRemoteWorkspace(
  private val maxDelay: Long,
  private val shipScope: ShipScope,
  private val workspaceId: UID,
  private val session: JWKThumbprint,
  private val lobby: String,
  private val httpClient: HttpClientApi,
) : suspend (CoroutineScope) -> ShipHandle {
  override suspend fun invoke(scope: CoroutineScope): ShipHandle {
    // The delay between attempts grows exponentially and is bounded by maxDelay.
    val delayStrategy = DelayStrategy.exponential(10, maxDelay)
    // Retries with growing delays until the lobby session yields a ship descriptor
    val shipBundleDescriptor = spin(delayStrategy) { attempt ->
      protocolHandlerLogger.info { "acquiring ship descriptor from lobby session. attempt: $attempt" }
      shipDescriptorFromLobby(httpClient, session, lobby)
    }

    // The lobby arguments carry the lobby address, the thumbprint value and the workspace id; the
    // remaining fields are null or false.
    return shipScope.launchShip(shipBundleDescriptor,
                                ConnectToRemoteWorkspace.type,
                                ConnectToRemoteWorkspace.serializer(),
                                ConnectToRemoteWorkspace.Lobby(lobby, session.value, null, workspaceId.id, false, null),
                                TransientShipParameters.empty())
  }
}
