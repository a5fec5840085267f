/*
 * Shared pieces that connect the dock to ships. These are context keys for values the dock
 * provides, conversions between ship descriptors and the plugin-bundle types, readers for the
 * entries of a ship's state, and serializable request and parameter types. Typed ship parameters
 * travel as JSON text that launchShip encodes with a serializer. ShipState entries are plain
 * strings parsed on each read, so a missing or malformed entry becomes null, false or an empty
 * list, except directories, whose malformed JSON throws.
 */
package fleet.dock.connectors

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.bundles.LayerSelector
import fleet.bundles.PluginDescriptor
import fleet.util.UID
import fleet.util.modules.ModuleInfo
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.Deferred
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import java.time.LocalDate
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.readText

/**
 * Keys compare by identity, so lookups must use these exact objects; the string is only their
 * name.
 */
val dockApiVersion: DockContextElement.Key<String> = DockContextElement.Key("dockApiVersion")
val machineId: DockContextElement.Key<Deferred<String>> = DockContextElement.Key("machineId")
val shipAutoUpdateEnabledKey: DockContextElement.Key<Boolean> = DockContextElement.Key("shipAutoUpdateEnabled")
val shipStartTimeNanos: DockContextElement.Key<Long> = DockContextElement.Key("shipStartTimeNanos")
val shellEnvironment: DockContextElement.Key<Deferred<Map<String, String>>> = DockContextElement.Key("shellEnvironment")
/**
 * Kept private and reached through getProxySettings.
 */
private val proxySettings: DockContextElement.Key<Deferred<Map<String, String>>> = DockContextElement.Key("proxySettings")

fun getProxySettings(): DockContextElement.Key<Deferred<Map<String, String>>> = proxySettings

/**
 * Loads the dock's own modules for a ship, given the ship's name and the modules it asks for.
 */
val dockModuleLayerLoaderKey: DockContextElement.Key<(Any, Set<ModuleInfo>) -> ModuleLayer> = DockContextElement.Key("dockModuleLayerLoader")

class ShipPluginDescriptorSerializer : KSerializer<ShipDescriptor> by ShipDescriptor.serializer()

/**
 * The descriptor of the installation's own ship (bootstrap/ship.json).
 */
fun getDefaultShipDescriptor(localStorage: LocalStorage, dockApiVersion: String?, dockPaths: DockPaths, shipAutoUpdateEnabled: Boolean): ShipDescriptor {
  // Only the descriptor file is read; its path must be present among the dock paths.
  val path = requireNotNull(dockPaths.getPath(DockPathKeys.defaultShipDescriptorPath)) { "no default ship descriptor path" }
  return defaultJson.decodeFromString(ShipPluginDescriptorSerializer(), path.readText())
}

fun getDefaultShipDescriptor(context: CoroutineContext): ShipDescriptor =
  getDefaultShipDescriptor(
    localStorage = requireNotNull(context[LocalStorage]) { "no LocalStorage in context" },
    dockApiVersion = context[dockApiVersion]?.value,
    dockPaths = requireNotNull(context[DockPaths]) { "no DockPaths in context" },
    shipAutoUpdateEnabled = context[shipAutoUpdateEnabledKey]?.value ?: false,
  )

const val DOCK_API_VERSION_META = "dockApiVersion"
const val EXPIRES_META = "expires"

/**
 * Null when the descriptor's meta has no such entry.
 */
fun getRequiredDockApiVersion(descriptor: ShipDescriptor): String? = descriptor.meta[DOCK_API_VERSION_META]

/**
 * A descriptor expires after the day that its "expires" entry names.
 */
fun ShipDescriptor.isExpired(): Boolean = meta[EXPIRES_META]?.let { LocalDate.now().isAfter(LocalDate.parse(it)) } ?: false

fun ShipLayerSelector.toLayerSelector(): LayerSelector = LayerSelector(name)

fun LayerSelector.toShipLayerSelector(): ShipLayerSelector = ShipLayerSelector(name)

/**
 * Layer names become selectors unchanged; each layer keeps its coordinate list in order.
 */
fun ShipDescriptor.toPluginDescriptor(): PluginDescriptor =
  PluginDescriptor(layers.mapKeys { (name, _) -> LayerSelector(name) })

fun TransientShipParameters.Companion.empty(): TransientShipParameters = TransientShipParameters(emptyMap())

/**
 * Encodes params to JSON with the given serializer and gives the ship a fresh random id.
 */
fun <T> ShipScope.launchShip(descriptor: ShipDescriptor,
                             shipType: ShipType,
                             serializer: KSerializer<T>,
                             params: T,
                             transientShipParameters: TransientShipParameters): ShipHandle =
  launchShip(descriptor, shipType, ShipParams(defaultJson.encodeToString(serializer, params)), transientShipParameters, ShipId(UID.random().id))

/**
 * Only ships whose handle has completed are checked; ships still starting never match.
 */
fun findShips(shipScope: ShipScope, workspaceUID: UID): Map<ShipId, RunningShipInfo> =
  shipScope.ships.value.filterValues { info -> info.handle.shipIfCompleted()?.state?.value?.workspaceId == workspaceUID.id }

// The entries of a ship's state that the dock reads.
val ShipState.name: String? get() = data["name"]
/**
 * Non-numeric text yields null rather than throwing.
 */
val ShipState.creationTime: Long? get() = data["creationTime"]?.toLongOrNull()
val ShipState.lastLoadedTime: Long? get() = data["lastLoadedTime"]?.toLongOrNull()
/**
 * True only for the text "true", in any case; an absent entry means false.
 */
val ShipState.isPersistent: Boolean get() = data["persistent"].toBoolean()
/**
 * Without the JVM name, this function and the property getter would share one JVM signature.
 */
@JvmName("isPersistentShip")
fun ShipState.isPersistent(): Boolean = isPersistent
val ShipState.workspaceId: String? get() = data["workspaceId"]
val ShipState.workspaceHost: String? get() = data["workspaceHost"]
val ShipState.workspacePort: Int? get() = data["workspacePort"]?.toIntOrNull()
/**
 * The entry holds a JSON array of strings; malformed JSON throws.
 */
val ShipState.directories: List<String> get() = data["directories"]?.let { defaultJson.decodeFromString<List<String>>(it) } ?: emptyList()

/**
 * Its fields match the state readers above one to one.
 */
@Serializable
data class ShipStateSerializable(
  val name: String?,
  val creationTime: Long?,
  val lastLoadedTime: Long?,
  val isPersistent: Boolean,
  val workspaceId: String?,
  val workspaceHost: String?,
  val workspacePort: Int?,
  val directories: List<String>,
)

@Serializable
data class RunningShipInfoSerializable(val id: String, val type: String, val params: String, val state: ShipStateSerializable?)

/**
 * The descriptor field is encoded and decoded with ShipPluginDescriptorSerializer.
 */
@Serializable
data class LaunchShipRequest(
  val shipId: String,
  val shipType: String,
  val shipParams: String,
  @Serializable(with = ShipPluginDescriptorSerializer::class)
  val descriptor: ShipDescriptor,
)

@Serializable
data class PerformRequest(val command: String, val params: Map<String, String> = emptyMap())

@Serializable
enum class PostInstallationType { Required, Optional }

/**
 * Opens local paths in a new workspace.
 */
@Serializable
data class LocalWorkspaceParams(val paths: List<String>) {
  companion object {
    val type: ShipType = ShipType("LocalWorkspace")
  }
}

@Serializable
sealed class WorkspaceServerParams {
  @Serializable
  data class WorkspaceArgs(val workspaceId: String?, val workspaceName: String?, val args: List<String>) : WorkspaceServerParams()

  companion object {
    /**
     * Ship types compare by their type string, since ShipType is a data class.
     */
    val type: ShipType = ShipType("WorkspaceServer")
  }
}

@Serializable
sealed class ConnectToRemoteWorkspace {
  @Serializable
  data class Lobby(
    val lobby: String,
    val session: String,
    val host: String?,
    val workspaceId: String,
    val readOnly: Boolean,
    val token: String?,
  ) : ConnectToRemoteWorkspace()

  companion object {
    val type: ShipType = ShipType("ConnectToRemoteWorkspace")
  }
}

object SupervisorShipParams {
  val type: ShipType = ShipType("Supervisor")
}
