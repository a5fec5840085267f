/*
 * KLogger wraps an slf4j Logger. Its lambda forms are inline and, except for error's, build the
 * message only when that level is enabled. KLoggers names loggers by string, by class or by the
 * class of a lambda. FleetLogConfiguration.Level lists the levels that the logback setup pairs
 * with appenders.
 */
package fleet.util.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.KClass

class KLogger(val slf4j: Logger) {
  val isTraceEnabled: Boolean get() = slf4j.isTraceEnabled
  val isWarnEnabled: Boolean get() = slf4j.isWarnEnabled

  fun trace(message: String) = slf4j.trace(message)
  /**
   * message() runs only when trace is enabled; toString turns a null result into "null".
   */
  inline fun trace(message: () -> Any?) { if (slf4j.isTraceEnabled) slf4j.trace(message().toString()) }

  inline fun debug(message: () -> Any?) { if (slf4j.isDebugEnabled) slf4j.debug(message().toString()) }
  inline fun debug(t: Throwable?, message: () -> Any?) { if (slf4j.isDebugEnabled) slf4j.debug(message().toString(), t) }

  inline fun info(message: () -> Any?) { if (slf4j.isInfoEnabled) slf4j.info(message().toString()) }

  inline fun warn(message: () -> Any?) { if (slf4j.isWarnEnabled) slf4j.warn(message().toString()) }
  inline fun warn(t: Throwable?, message: () -> Any?) { if (slf4j.isWarnEnabled) slf4j.warn(message().toString(), t) }
  fun warn(t: Throwable, message: String) = slf4j.warn(message, t)
  /**
   * A throwable without a message is logged with a null message.
   */
  fun warn(t: Throwable) = slf4j.warn(t.message, t)

  /**
   * Unlike the other levels, error builds its message without first checking whether error is
   * enabled.
   */
  inline fun error(message: () -> Any?) = slf4j.error(message().toString())
  inline fun error(t: Throwable?, message: () -> Any?) = slf4j.error(message().toString(), t)
  fun error(t: Throwable, message: String) = slf4j.error(message, t)
  fun error(message: String, t: Throwable? = null) = slf4j.error(message, t)
}

object KLoggers {
  fun logger(name: String): KLogger = KLogger(LoggerFactory.getLogger(name))

  fun logger(kClass: KClass<*>): KLogger = logger(kClass.java.name)

  inline fun <reified T : Any> logger(): KLogger = logger(T::class)

  /**
   * Names the logger after the file or class that declares [owner].
   */
  fun logger(owner: () -> Unit): KLogger = logger(owner.javaClass.name.substringBefore('$'))
}

inline fun <reified T : Any> logger(): KLogger = KLoggers.logger(T::class)

object FleetLogConfiguration {
  enum class Level { TRACE, DEBUG, INFO, WARN, ERROR }
}
