/*
 * Configures logback in code. configure clears the context, sets the root logger to INFO and
 * attaches every appender that configureAppenders returns, each behind a ThresholdFilter at the
 * level paired with it in a FleetLogAppender. By default the full log goes to a file under
 * logsPath, and warnings and errors go to standard error. asThrowableHolder turns a logged
 * throwable's proxy into a ThrowableHolder.
 */
package fleet.util.logback

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.filter.ThresholdFilter
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.IThrowableProxy
import ch.qos.logback.classic.spi.ThrowableProxyUtil
import ch.qos.logback.core.Appender
import ch.qos.logback.core.ConsoleAppender
import ch.qos.logback.core.FileAppender
import fleet.util.ThrowableHolder
import fleet.util.logging.FleetLogConfiguration
import java.nio.file.Path

/**
 * An appender together with the lowest level that reaches it.
 */
sealed class FleetLogAppender(val appender: Appender<ILoggingEvent>, val level: FleetLogConfiguration.Level) {
  class Constant(appender: Appender<ILoggingEvent>, level: FleetLogConfiguration.Level) : FleetLogAppender(appender, level)
}

/**
 * Writes the log to `logsPath/logFileBaseName.log` and warnings to the console. [configsPath] is
 * where the dock's configuration lives.
 */
open class CommonLogbackConfigurator(val configsPath: Path, val logsPath: Path, val logFileBaseName: String) {
  /**
   * Open so that a subclass can return more or other appenders; each returned appender must
   * already be started, as these two are, and each one gets an encoder of its own.
   */
  open fun configureAppenders(loggerContext: LoggerContext): Collection<FleetLogAppender> {
    val file = FileAppender<ILoggingEvent>().apply {
      name = "file"
      context = loggerContext
      file = logsPath.resolve("$logFileBaseName.log").toString()
      isAppend = true
      encoder = encoder(loggerContext)
      start()
    }
    val console = ConsoleAppender<ILoggingEvent>().apply {
      name = "console"
      context = loggerContext
      target = "System.err"
      encoder = encoder(loggerContext)
      start()
    }
    return listOf(FleetLogAppender.Constant(file, FleetLogConfiguration.Level.INFO),
                  FleetLogAppender.Constant(console, FleetLogConfiguration.Level.WARN))
  }

  fun configure(loggerContext: LoggerContext) {
    loggerContext.reset()
    val root = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME)
    // The root level caps every appender: an appender paired with DEBUG still receives only INFO
    // and above.
    root.level = Level.INFO
    configureAppenders(loggerContext).forEach { fleetAppender ->
      val filter = ThresholdFilter().apply {
        // Every name in the enum is also a logback level name, so INFO here drops DEBUG and TRACE
        // events before they reach this appender.
        setLevel(fleetAppender.level.name)
        context = loggerContext
        start()
      }
      fleetAppender.appender.addFilter(filter)
      root.addAppender(fleetAppender.appender)
    }
  }

  private fun encoder(loggerContext: LoggerContext) = PatternLayoutEncoder().apply {
    context = loggerContext
    pattern = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger - %msg%n"
    start()
  }
}

/**
 * Recurses down the cause chain, which ends at a null cause, and into each suppressed proxy; the
 * full text with the stack trace comes from ThrowableProxyUtil.
 */
fun IThrowableProxy.asThrowableHolder(): ThrowableHolder =
  ThrowableHolder(message, className, cause?.asThrowableHolder(), ThrowableProxyUtil.asString(this), suppressed.map { it.asThrowableHolder() })
