package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Exists only to give the logger a class to be named after.
 */
internal object WithRecentShips {
  val logger: KLogger = KLoggers.logger(WithRecentShips::class)
}
