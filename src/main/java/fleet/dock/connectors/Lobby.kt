package fleet.dock.connectors

import fleet.dock.api.ShipDescriptor
import fleet.net.HttpClientApi
import fleet.rpc.relay.jwt.JWKThumbprint
import fleet.util.serialization.defaultJson
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText

/**
 * Asks the lobby at [lobby] which ship descriptor the session [session] runs; fails when the lobby
 * does not answer with one.
 */
suspend fun shipDescriptorFromLobby(httpClient: HttpClientApi, session: JWKThumbprint, lobby: String): ShipDescriptor =
  httpClient.httpClient().use { client ->
    val text = client.get(lobby.trimEnd('/') + "/shipDescriptor") {
      parameter("session", session.value)
      // An answer that is not a success throws here instead of being parsed as a descriptor.
      expectSuccess = true
    }.bodyAsText()
    // Throws when the text lacks name, version or layers, or is not JSON.
    defaultJson.decodeFromString(ShipPluginDescriptorSerializer(), text)
  }
