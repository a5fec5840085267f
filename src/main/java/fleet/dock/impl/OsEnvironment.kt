/*
 * Holds a single logger, named after OsEnvironment, for shared use.
 */
package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object OsEnvironment {
  val logger: KLogger = KLoggers.logger(OsEnvironment::class)
}
