/*
 * Installs a Logback-backed SLF4J delegate built from the given paths and file name, then runs the
 * body with a logger, logging and rethrowing anything it throws.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.Dock
import fleet.util.logging.FleetSlf4jServiceProvider
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.logback.FleetLogbackServiceProvider
import java.nio.file.Path

inline fun <T> withLogging(configsPath: Path, logsPath: Path, logFileName: String, body: (KLogger) -> T): T {
  // Done before the logger is created so the logger exists only after this delegate is in place.
  FleetSlf4jServiceProvider.setDelegate(FleetLogbackServiceProvider(FleetDockLogbackConfigurator(configsPath, logsPath, logFileName)))
  val logger = KLoggers.logger(Dock::class)
  try {
    return body(logger)
  }
  catch (x: Throwable) {
    logger.error(x, "Fleet failed to start")
    // Rethrown unchanged, so callers still see the original failure.
    throw x
  }
}
