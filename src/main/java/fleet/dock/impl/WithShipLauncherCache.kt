/*
 * Lets callers within one HandleScope share ship launchers keyed by ShipDescriptor:
 * withShipLauncher gets a handle through an atomic map compute, runs the caller's block with the
 * launcher, then computes the entry again to release it, and shuts down any handle the release
 * step reports.
 */
package fleet.dock.impl

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLayerSelector
import fleet.tracing.spannedScope
import fleet.util.AtomicRef
import fleet.util.async.Handle
import fleet.util.async.HandleScope

import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal class WithShipLauncherCache(
  private val body: suspend CoroutineScope.(SharedShipLaunchers) -> Unit,
  private val coordinatesResolution: CoordinatesResolution,
  private val apiModuleLayer: ModuleLayer,
  private val selectors: Set<ShipLayerSelector>,
  private val moduleLayerLoader: ModuleLayerLoader,
  private val shipCoroutineContext: CoroutineContext,
) : suspend (HandleScope) -> Unit {
  override suspend fun invoke(handleScope: HandleScope) {
    // Created anew on each invoke, so cached launchers belong to the given handleScope only.
    val versionsCache = ConcurrentHashMap<ShipDescriptor, SharedShipLauncher>()
    val shipLaunchers = object : SharedShipLaunchers {
      override suspend fun withShipLauncher(descriptor: ShipDescriptor, body: suspend CoroutineScope.(ShipLauncher) -> Unit) {
        spannedScope("withShipLauncher") {
          val launcherFactory = AcquireShipLauncher(
            handleScope,
            coordinatesResolution,
            apiModuleLayer,
            selectors,
            descriptor,
            moduleLayerLoader,
            shipCoroutineContext
          )
          // compute applies the factory atomically for this descriptor's entry; the non-null
          // assertion assumes the factory never yields null.
          val handle = versionsCache.compute(descriptor, launcherFactory)!!.handle
          try {
            coroutineScope { awaitShipLauncher(body, handle) }
          }
          finally {
            // The release function reports through this ref a handle to terminate, if any, so the
            // shutdown wait runs outside the compute call.
            val versionToTerminateRef = AtomicRef<Handle<ShipLauncher>?>(null)
            versionsCache.compute(descriptor, ShipLauncherRelease(versionToTerminateRef))
            val versionToTerminate = versionToTerminateRef.get()
            if (versionToTerminate != null) {
              versionToTerminate.shutdownAndWait()
            }
          }
        }
      }
    }
    handleScope.body(shipLaunchers)
  }
}
