/*
 * Runs a caller's body with the main FUS api while an id-map reporting task runs alongside it.
 * withFus supplies the api, the reporting job is launched in the same scope, and the body runs
 * inside the job's use block. A reporting failure is logged and does not reach the body.
 */
package fleet.dock.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.impl.withFus
import fleet.util.async.catching
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Values other than body are only forwarded to IdMapReporting; body receives the main FusApi.
 */
internal class WithMainFusApi(
  private val regionUrlMapper: suspend (String) -> String,
  private val dockVersion: String,
  private val anonymizedMachineIdGenerator: (String, String) -> String,
  private val httpClientApi: HttpClientApi,
  private val body: suspend CoroutineScope.(FusApi) -> Unit,
) : suspend (CoroutineScope, FusSendMachinery, FusDataProvider) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, fusMachinery: FusSendMachinery, fusDataProvider: FusDataProvider) {
    withFus(fusMachinery, fusDataProvider, FusApiKind.Main, null) { mainFusApi ->
      // sending runs in the background for as long as body works with the main FUS api
      launch {
        catching(
          IdMapReporting(
            fusMachinery,
            fusDataProvider,
            regionUrlMapper,
            dockVersion,
            anonymizedMachineIdGenerator,
            httpClientApi
          )
        ).onFailure {
          // catching turns a reporting exception into a failed result, so it is logged as a
          // warning and not rethrown from the launched coroutine.
          FusLog.logger.warn(it)
        }
      }.use {
        body(mainFusApi)
      }
    }
  }
}
