// Stand-in ship: the ship program itself cannot be had here. The build packages this file as a ship
// bundle jar into the stand-in installation's bundled code cache; the dock loads it through its
// module layers and ServiceLoader like any ship bundle.
package dock.ship

import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLauncherProvider
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipState
import fleet.dock.api.ShipType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI
import java.util.UUID

class StandInShipLauncherProvider : ShipLauncherProvider {
  override suspend fun withShipLauncher(shipBundle: ShipBundle, body: suspend CoroutineScope.(ShipLauncher) -> Unit) {
    coroutineScope { body(StandInShipLauncher(shipBundle)) }
  }
}

class StandInShipLauncher(private val shipBundle: ShipBundle) : ShipLauncher {
  override suspend fun withShip(shipType: ShipType,
                                shipParams: ShipParams,
                                additionalParams: Map<String, Any>,
                                shipId: ShipId,
                                body: suspend CoroutineScope.(Ship) -> Unit) {
    // The ship runs for as long as the dock's body does, that is until it is shut down.
    coroutineScope { body(StandInShip(shipType, shipParams)) }
  }
}

/**
 * Its state comes from its type and params: a name, the paths or arguments it opens as its
 * directories, and, for a lobby connection, the workspace and its host.
 */
class StandInShip(shipType: ShipType, shipParams: ShipParams) : Ship {
  private val params: JsonObject = Json.parseToJsonElement(shipParams.config).jsonObject

  private fun param(name: String): String? = (params[name] as? JsonPrimitive)?.contentOrNull

  private val directories: List<String> =
    (params["paths"] ?: params["args"])?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()

  private val lobby: URI? = param("lobby")?.let(URI::create)

  override val state: StateFlow<ShipState> = MutableStateFlow(ShipState(buildMap {
    put("name", param("name") ?: directories.lastOrNull()?.substringAfterLast('/') ?: shipType.type)
    put("creationTime", System.currentTimeMillis().toString())
    put("persistent", (param("persistent")?.toBoolean() ?: (lobby == null)).toString())
    put("workspaceId", param("workspaceId") ?: UUID.randomUUID().toString())
    lobby?.host?.let { put("workspaceHost", it) }
    lobby?.port?.takeIf { it > 0 }?.let { put("workspacePort", it.toString()) }
    put("directories", JsonArray(directories.map(::JsonPrimitive)).toString())
  }))

  override fun perform(command: String, params: Map<String, String>): Deferred<String?> =
    CompletableDeferred<String?>().apply {
      runCatching { answer(command, params) }.fold({ complete(it) }, { completeExceptionally(it) })
    }

  private fun answer(command: String, params: Map<String, String>): String {
    val name = state.value.data["name"]
    return when (command) {
      "focus" -> "Focused $name"
      "openFiles" -> {
        val request = Json.parseToJsonElement(requireNotNull(params["request"]) { "openFiles needs a request" }).jsonObject
        val paths = request["paths"]!!.jsonArray.map { it.jsonPrimitive.content }
        "Opened ${paths.joinToString(", ")} in $name"
      }
      "showNotification" -> {
        val error = Json.parseToJsonElement(requireNotNull(params["error"]) { "showNotification needs an error" }).jsonObject
        val message = (error["message"] as? JsonPrimitive)?.contentOrNull
        "Shown notification in $name: $message".also { System.err.println(it) }
      }
      else -> throw IllegalArgumentException("Ship $name does not know the command '$command'")
    }
  }
}
