package fleet.util.logging

import org.slf4j.spi.SLF4JServiceProvider

/**
 * Sets up the logging backend that the dock's loggers write to.
 */
object FleetSlf4jServiceProvider {
  /**
   * Initializing is all this does with the provider; it is not stored, and each call initializes
   * it again.
   */
  fun setDelegate(provider: SLF4JServiceProvider) {
    provider.initialize()
  }
}
