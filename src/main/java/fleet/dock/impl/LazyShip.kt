package fleet.dock.impl

import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.util.async.Handle
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking

data class LazyShip(val lazyHandle: Deferred<Handle<Ship>>,
                    val shipInfo: RunningShipInfo) {
  // Blocks the calling thread until the lazily started ship handle is available.
  fun ensureStarted() {
    // Must not be called from a coroutine thread that the handle's start depends on, or it can
    // deadlock.
    runBlocking {
      lazyHandle.await()
    }
  }

  /**
   * Cancels only the deferred start; a handle already produced is not closed here.
   */
  fun cancel() {
    lazyHandle.cancel()
  }
}
