/*
 * Holds a shared logger tagged with the WithDockExit class.
 */
package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object WithDockExit {
  val logger: KLogger = KLoggers.logger(WithDockExit::class)
}
