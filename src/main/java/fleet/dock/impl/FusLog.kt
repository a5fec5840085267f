/*
 * Holds one shared logger named after FusLog.
 */
package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object FusLog {
  val logger: KLogger = KLoggers.logger(FusLog::class)
}
