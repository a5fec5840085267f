package fleet.dock.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlin.coroutines.CoroutineContext

/**
 * These one-field data classes compare by value, so equal ids or types work as map keys.
 */
data class ShipId(val id: String)

data class ShipType(val type: String)

/**
 * The ship's own parameters, as the JSON text that its type reads.
 */
data class ShipParams(val config: String)

/**
 * What a ship tells about itself; the connectors read its entries.
 */
data class ShipState(val data: Map<String, String>)

@Serializable
data class ShipVersion(val version: String)

/**
 * Names a ship's code: its layers, each a list of module coordinates that a code cache resolves.
 * The dock API version that the ship needs and its expiry date are entries of [meta].
 */
@Serializable
data class ShipDescriptor(
  val name: String,
  val version: ShipVersion,
  val meta: Map<String, String> = emptyMap(),
  val layers: Map<String, List<String>>,
)

data class ShipLayerSelector(val name: String)

class ShipLayer(val modules: Set<String>, val layer: ModuleLayer, val meta: Map<String, String>)

class ShipBundle(
  val moduleLayer: ModuleLayer,
  val layers: Map<ShipLayerSelector, ShipLayer>,
  val descriptor: ShipDescriptor,
  val meta: Map<String, String>,
)

/**
 * Parameters that are handed to a ship as they are, without being stored.
 */
class TransientShipParameters(map: Map<String, Any>) : Map<String, Any> by map {
  /**
   * The companion is empty so that extensions such as empty() can be called on the type.
   */
  companion object
}

interface Ship {
  val state: StateFlow<ShipState>

  fun perform(command: String, params: Map<String, String> = emptyMap()): Deferred<String?>
}

enum class ShipProgress { Pending, Launched, Finished }

interface ShipProgressReporting : CoroutineContext.Element {
  fun report(event: ShipProgress)

  override val key: CoroutineContext.Key<*> get() = ShipProgressReporting

  companion object : CoroutineContext.Key<ShipProgressReporting>
}

interface ShipHandle {
  suspend fun await(): Ship
  fun shipIfCompleted(): Ship?
  fun shutdown()
  suspend fun join()
  val progressState: StateFlow<ShipProgress>
}

class RunningShipInfo(
  val handle: ShipHandle,
  val shipType: ShipType,
  val shipParams: ShipParams,
  val shipBundleDescriptor: ShipDescriptor,
  val transientShipParameters: Map<String, Any>,
)

interface ShipScope : CoroutineContext.Element {
  val ships: StateFlow<Map<ShipId, RunningShipInfo>>

  fun launchShip(
    descriptor: ShipDescriptor,
    shipType: ShipType,
    shipParams: ShipParams,
    transientShipParams: Map<String, Any>,
    shipId: ShipId,
  ): ShipHandle

  override val key: CoroutineContext.Key<*> get() = ShipScope

  companion object : CoroutineContext.Key<ShipScope>
}

data class RecentShipInfo(
  val shipType: ShipType,
  val shipParams: ShipParams,
  val shipState: ShipState,
  val shipBundleDescriptor: ShipDescriptor?,
  val meta: Map<String, String>,
)

interface RecentShips : CoroutineContext.Element {
  val state: StateFlow<Map<ShipId, RecentShipInfo>>

  fun update(shipId: ShipId, mutation: (RecentShipInfo) -> RecentShipInfo?)

  override val key: CoroutineContext.Key<*> get() = RecentShips

  companion object : CoroutineContext.Key<RecentShips>
}

/**
 * Starts ships of the types that a loaded ship bundle knows.
 */
interface ShipLauncher {
  suspend fun withShip(
    shipType: ShipType,
    shipParams: ShipParams,
    additionalParams: Map<String, Any>,
    shipId: ShipId,
    body: suspend CoroutineScope.(Ship) -> Unit,
  )
}

/**
 * The service that a ship bundle's module layer provides.
 */
interface ShipLauncherProvider {
  suspend fun withShipLauncher(shipBundle: ShipBundle, body: suspend CoroutineScope.(ShipLauncher) -> Unit)
}
