package fleet.dock.impl.region

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * The object exists only to give the logger a named class.
 */
internal object RegionUrlMapperImpl {
  /**
   * Logger name comes from this object's class, not a file.
   */
  val logger: KLogger = KLoggers.logger(this::class)
}
