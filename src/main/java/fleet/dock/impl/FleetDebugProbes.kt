/*
 * Prints a dump of coroutines to a stream, standard output by default.
 */
package fleet.dock.impl

import java.io.PrintStream

interface FleetDebugProbes {
  fun dumpCoroutines(out: PrintStream = System.out)
}
