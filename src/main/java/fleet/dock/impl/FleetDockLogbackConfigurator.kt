/*
 * Adds a workspace notification channel to the common Logback setup: error-level events that carry
 * a workspace UID are turned into "showNotification" calls on that workspace's ships. The
 * companion holds a shared ship scope reference. Events are dropped while that reference is unset,
 * so it has to be filled before errors can reach any ship. configureAppenders wraps the
 * notification appender in an AsyncAppender, starts both, and adds the wrapper at ERROR level to
 * the base class's appenders.
 */
package fleet.dock.impl

import ch.qos.logback.classic.AsyncAppender
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.UnsynchronizedAppenderBase
import fleet.dock.api.ShipScope
import fleet.dock.connectors.findShips
import fleet.util.AtomicRef
import fleet.util.LogErrorHolder
import fleet.util.UID
import fleet.util.logback.CommonLogbackConfigurator
import fleet.util.logback.FleetLogAppender
import fleet.util.logback.asThrowableHolder
import fleet.util.logging.FleetLogConfiguration
import kotlinx.serialization.json.Json
import java.nio.file.Path

class FleetDockLogbackConfigurator(configsPath: Path, logsPath: Path, logFileBaseName: String) : CommonLogbackConfigurator(configsPath, logsPath, logFileBaseName) {
  companion object {
    /**
     * Empty until something sets it; append reads it on every event rather than capturing it once.
     */
    val shipScope: AtomicRef<ShipScope> = AtomicRef()

    // Forwards error-level events of a workspace to its running ships as notifications
    private val appender = object : UnsynchronizedAppenderBase<ILoggingEvent>() {
      init {
        name = "WorkspaceNotificationAppender"
      }

      private fun getWorkspace(event: ILoggingEvent): UID? {
        // Events logged without a "workspaceUID" MDC entry give null here and are not forwarded.
        return event.mdcPropertyMap["workspaceUID"]
          ?.let { UID.fromString(it) }
      }

      override fun append(eventObject: ILoggingEvent) {
        if (!eventObject.level.isGreaterOrEqual(Level.ERROR)) {
          return
        }

        val workspaceUID = getWorkspace(eventObject) ?: return
        val shipBundleScope = shipScope.get() ?: return
        val shipInfos = findShips(shipBundleScope, workspaceUID)

        shipInfos.forEach { (_, shipInfo) ->
          val throwableHolder = eventObject.throwableProxy?.asThrowableHolder() ?: return@forEach
          val errHolder = LogErrorHolder(eventObject.message, throwableHolder)
          // Ships whose handle has not completed are skipped, not awaited.
          val shipRef = shipInfo.handle.shipIfCompleted() ?: return@forEach

          shipRef.perform("showNotification", mapOf("error" to Json.encodeToString(LogErrorHolder.serializer(), errHolder)))
        }
      }
    }
  }

  override fun configureAppenders(loggerContext: LoggerContext): Collection<FleetLogAppender> {
    val appenders = super.configureAppenders(loggerContext)
    // The async wrapper keeps the ship lookup and the remote call off the thread that logs the
    // event.
    val asyncAppender = AsyncAppender().apply {
      name = "WorkspaceNotificationAppenderDelegate"
      context = loggerContext
      addAppender(appender)
    }
    // The inner appender lives in the companion, so every call gives it the current context and
    // starts it again.
    appender.context = loggerContext
    appender.start()
    asyncAppender.start()

    return appenders +
           FleetLogAppender.Constant(asyncAppender, FleetLogConfiguration.Level.ERROR)
  }
}
