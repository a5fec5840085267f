package fleet.dock.connectors.fus

import fleet.dock.api.DockContextElement
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.api.FusEvent
import fleet.reporting.fus.api.FusEventLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.nio.file.Path

/**
 * Each kind carries its recorder id and the context key under which its FusApi is stored.
 */
enum class FusApiKind(val recorderId: String) {
  Main("DOCK"),
  Map("DOCK_ID_MAP");

  /**
   * Built from the constant's name, e.g. "fusApi.Main" for Main, so renaming a constant changes
   * the key.
   */
  val contextKey: DockContextElement.Key<FusApi> = DockContextElement.Key("fusApi.$name")
}

const val JBFusRecorderId: String = "FUS"

/**
 * Whether the user allows the main recorders; null while undecided.
 */
val mainFusAllowedStateFlow: DockContextElement.Key<MutableStateFlow<Boolean?>> = DockContextElement.Key("mainFusAllowedState")

/**
 * False where no usage event may be kept at all.
 */
val reportingEnabled: DockContextElement.Key<Boolean> = DockContextElement.Key("reportingEnabled")

/**
 * Where the events of each recorder are kept, and whether each recorder is allowed.
 */
class FusSendMachinery(val eventLogDirectory: Path, val allowedStates: Map<FusApiKind, StateFlow<Boolean?>>) {
  // One file per recorder, named by its id, e.g. "DOCK.jsonl" for Main.
  fun eventLog(kind: FusApiKind): Path = eventLogDirectory.resolve("${kind.recorderId}.jsonl")
}

/**
 * What every event of this dock carries.
 */
class FusDataProvider(val dockVersion: String, val anonymizedMachineIdGenerator: (String, String) -> String)

/**
 * The values reach the event as a list, in the order given.
 */
fun logDock(event: FusEvent, eventLogger: FusEventLogger, me: Any?, vararg values: Any?) {
  event.log(eventLogger, values.toList())
}
