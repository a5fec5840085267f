package fleet.util.logging.logback

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.LogbackServiceProvider
import fleet.util.logback.CommonLogbackConfigurator
import org.slf4j.LoggerFactory

/**
 * Logback as the dock's logging backend, configured by [configurator] in place of logback's own
 * configuration files.
 */
class FleetLogbackServiceProvider(private val configurator: CommonLogbackConfigurator) : LogbackServiceProvider() {
  override fun initialize() {
    // The cast throws ClassCastException unless LoggerFactory already hands out logback's
    // LoggerContext, so logback must be the bound backend before this runs.
    val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
    configurator.configure(loggerContext)
  }
}
