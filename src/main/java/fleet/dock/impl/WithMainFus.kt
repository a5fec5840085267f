/*
 * Provides a FUS API to a body by building send machinery in which the Main and Map kinds share
 * one allowed-state flow, so the Main allowed state also gates Map sending.
 */
package fleet.dock.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.mainFusAllowedStateFlow
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.impl.withFusSendMachinery

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

suspend fun withMainFus(
  cachesPath: Path,
  httpClientApi: HttpClientApi,
  regionUrlMapper: suspend (String) -> String,
  dockVersion: String,
  anonymizedMachineIdGenerator: (String, String) -> String,
  body: suspend CoroutineScope.(FusApi) -> Unit,
) {
  // The body is not called here directly; it is passed inside WithMainFusApi together with the
  // region mapper, version, id generator and HTTP client.
  withFusAllowedStateFlow(mainFusAllowedStateFlow) { mainFusStateFlow ->
    withFusSendMachinery(
      { httpClientApi.httpClient() },
      anonymizedMachineIdGenerator,
      regionUrlMapper,
      dockVersion,
      mapOf(
        FusApiKind.Main to mainFusStateFlow,
        FusApiKind.Map to mainFusStateFlow,
      ),
      cachesPath,
      WithMainFusApi(
        regionUrlMapper,
        dockVersion,
        anonymizedMachineIdGenerator,
        httpClientApi,
        body
      )
    )
  }
}
