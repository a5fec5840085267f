/*
 * Runs a long-lived job that waits ten seconds, opens a FUS session of the Map kind and then,
 * until its coroutine is cancelled, logs an id-map event every twelve hours. Each event carries
 * two machine ids built by the injected generator from one salt taken from the Main-kind config,
 * one for the Main recorder and one for JBFusRecorderId.
 */
package fleet.dock.impl

import fleet.dock.connectors.IdMapReports
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.fus.JBFusRecorderId
import fleet.dock.connectors.fus.logDock
import fleet.net.HttpClientApi
import fleet.reporting.fus.impl.fusConfigFlow
import fleet.reporting.fus.impl.generateMachineId
import fleet.reporting.fus.impl.saltFromConfig
import fleet.reporting.fus.impl.withFus
import fleet.util.async.firstNotNull

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Is itself the suspending job: the caller invokes it with a scope, but that argument is unused
 * and the loop runs in the withFus block's scope instead.
 */
internal class IdMapReporting(
  private val fusMachinery: FusSendMachinery,
  private val fusDataProvider: FusDataProvider,
  private val regionUrlMapper: suspend (String) -> String,
  private val dockVersion: String,
  private val anonymizedMachineIdGenerator: (String, String) -> String,
  private val httpClientApi: HttpClientApi,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    delay(10.seconds)
    withFus(
      fusMachinery = fusMachinery,
      fusDataProvider = fusDataProvider,
      fusApiKind = FusApiKind.Map,
      me = null
    ) { fusApi ->
      val fusConfig = fusConfigFlow(
        coroutineScope = this,
        httpClient = { httpClientApi.httpClient() },
        regionUrlMapper = regionUrlMapper,
        fusApiKind = FusApiKind.Main,
        dockVersion = dockVersion,
        isAnonymizedMachineId = false,
      )
      // Reports the id map through the Map recorder every 12 hours, salted from the Main config
      while (isActive) {
        // The salt is read again on every pass, so a config change reaches the next report.
        val mainSalt = saltFromConfig(fusConfig.firstNotNull())
        logDock(
          IdMapReports.report,
          fusApi.eventLogger,
          null,
          generateMachineId(anonymizedMachineIdGenerator, FusApiKind.Main.recorderId, mainSalt),
          generateMachineId(anonymizedMachineIdGenerator, JBFusRecorderId, mainSalt)
        )
        delay(12.hours)
      }
    }
  }
}
