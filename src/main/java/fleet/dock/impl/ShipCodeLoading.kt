package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.logger

/**
 * Gives ship code loading its own logger category, separate from other dock logging.
 */
internal object ShipCodeLoading {
  val logger: KLogger = logger<ShipCodeLoading>()
}
