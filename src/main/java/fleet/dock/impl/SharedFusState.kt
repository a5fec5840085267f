/*
 * Holds one logger, created when the object is first used.
 */
package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.logger

internal object SharedFusState {
  val logger: KLogger = logger<SharedFusState>()
}
