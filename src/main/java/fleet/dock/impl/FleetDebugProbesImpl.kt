/*
 * Implements the coroutine dump by calling kotlinx.coroutines internal debug probes, which are
 * reachable only because of this file-level suppression. Install flags the agent as statically
 * installed before it enables the probes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fleet.dock.impl

import java.io.PrintStream
import kotlinx.coroutines.debug.internal.AgentInstallationType
import kotlinx.coroutines.debug.internal.DebugProbesImpl

private object FleetDebugProbesImpl : FleetDebugProbes {

  fun install() {
    /**
     * See [DebugProbesImpl.install]
     */
    AgentInstallationType.isInstalledStatically = true
    DebugProbesImpl.install()
  }

  fun uninstall() = DebugProbesImpl.uninstall()

  override fun dumpCoroutines(out: PrintStream) {
    DebugProbesImpl.dumpCoroutines(out)
  }
}
