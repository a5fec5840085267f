package fleet.dock.impl

import fleet.util.logging.KLoggers

/**
 * Holds only a logger keyed to Exclusivity for log output.
 */
internal object Exclusivity {
  val log = KLoggers.logger<Exclusivity>()
}
