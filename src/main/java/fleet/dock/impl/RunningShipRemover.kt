package fleet.dock.impl

import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId

import java.util.concurrent.atomic.AtomicReference

import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// Drops this ship's entry from runningShips, but only while it still maps to runningShipInfo.
internal class RunningShipRemover(
  private val runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
  private val shipId: ShipId,
  private val runningShipInfo: AtomicReference<RunningShipInfo?>,
) : (Throwable?) -> Unit {

  /**
   * The cause is ignored: removal is the same after normal completion, failure or cancellation.
   */
  override fun invoke(cause: Throwable?) {
    // runningShipInfo is read when this runs, so it must be set first; if unset, the lambda throws before
    // any change and the map is left as it was.
    runningShips.update { m ->
      m.remove(shipId, runningShipInfo.get() ?: throw UninitializedPropertyAccessException("runningShipInfo"))
    }
  }
}
