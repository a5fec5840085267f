/*
 * Keeps a map of recently seen ships that starts from local storage and is fed by the running
 * ships. withRecentShips restores the map into a state flow and starts an updater coroutine. It
 * hands the same flow to the context that runs the caller's body. recentShipsStateUpdating does
 * the merging.
 */
package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId
import fleet.dock.api.getString
import fleet.tracing.spannedScope
import fleet.tracing.span
import fleet.util.async.catching
import fleet.util.async.combineReduce
import fleet.util.async.use
import fleet.util.serialization.defaultJson
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.toPersistentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal object WithRecentShips {
  val logger: KLogger = KLoggers.logger(WithRecentShips::class)
}

/**
 * The stored value under this key is the JSON of ShipsStateData, decoded by
 * recentShipsInitialState.
 */
internal val RecentShipsKey = LocalStorageKey("recent_ships", "2")

/**
 * Gives an empty map when storage is null, the key is absent, or decoding throws; a decode failure
 * logs the raw stored content.
 */
private fun recentShipsInitialState(localStorage: LocalStorage?): PersistentMap<ShipId, RecentShipInfo> =
  span("read recent ships") {
    val recentsStr = localStorage?.getString(RecentShipsKey)
    recentsStr?.let {
      try {
        defaultJson.decodeFromString<ShipsStateData>(it).ships.toPersistentHashMap()
      }
      catch (x: Throwable) {
        WithRecentShips.logger.error(x) { "couldn't restore recent ships, content: $it" }
        persistentHashMapOf()
      }
    } ?: persistentHashMapOf()
  }

suspend fun withRecentShips(localStorage: LocalStorage?,
                            runningShips: StateFlow<Map<ShipId, RunningShipInfo>>, body: suspend CoroutineScope.(RecentShips) -> Unit) : Unit =
  spannedScope("with recent ships") {
    // The stored state is read once before the updater starts, so updates merge onto the restored
    // map.
    val recentShips = MutableStateFlow(recentShipsInitialState(localStorage))
    launch(block = RecentShipsUpdater(runningShips, recentShips, localStorage))
      .use(WithRecentShipsContext(recentShips, runningShips, body))
  }

@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.FlowPreview::class)
internal suspend fun recentShipsStateUpdating(runningShips: Flow<Map<ShipId, RunningShipInfo>>,
                                     recentShips: MutableStateFlow<PersistentMap<ShipId, RecentShipInfo>>) {
  // transformLatest drops the per-ship flows of the previous running-ship map whenever a new one
  // arrives, so only current ships feed the combine.
  runningShips.transformLatest { m ->
    val flows = m.mapNotNull { (id, shipInfo) ->
      // emits the ship once its handle resolves; a failed handle emits nothing
      flow {
        catching { shipInfo.handle.await() }.getOrNull()?.let { emit(it) }
      }.flatMapConcat(RecentShipInfoFlow(shipInfo, id))
    }
    // Each combined map is merged with putAll, so ships that stop running keep their last entry
    // rather than being removed.
    emitAll(flows.combineReduce(persistentHashMapOf(), PutRecentShipInfo()))
  }.collect { m ->
    recentShips.update { rs -> rs.putAll(m) }
  }
}
