/*
 * Runs a suspending body while the machine id loads in the background, handing the pending value
 * to the body and also placing it in the coroutine context under the machineId key, all inside a
 * tracing span.
 */
package fleet.dock.impl.fus

import fleet.dock.api.DockContextElement
import fleet.dock.connectors.machineId
import fleet.reporting.anonymization.DeviceIdManager
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

suspend fun withMachineId(
    body: suspend CoroutineScope.(machineId: Deferred<String>) -> Unit,
): Unit = spannedScope("withMachineId") {
    // Loading starts at once, so the body begins without waiting and awaits the id only where it
    // needs it.
    val deferredMachineId = async { loadMachineId() }
    // The machine id is loaded in the background; the job lives as long as the body runs.
    deferredMachineId.use {
        // Code deeper in the body's call chain can reach the same deferred through the context
        // without it being passed along.
        withContext(DockContextElement(machineId, deferredMachineId)) {
            body(deferredMachineId)
        }
    }
}

fun loadMachineId(): String =
    span("load machine id") {
        DeviceIdManager.getOrGenerateId(object : DeviceIdManager.DeviceIdToken {}, "MarketplaceDownloads")
    }
