package fleet.dock.impl

import fleet.dock.api.LocalStorage
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Holds the logger used by PathLocalStorage, registered under the LocalStorage class.
 */
internal object LocalStorageInDirectory {
  val logger: KLogger = KLoggers.logger(LocalStorage::class)
}
