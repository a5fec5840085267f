package fleet.reporting.fus.impl

import fleet.dock.api.DockContextElement
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.fus.reportingEnabled
import fleet.preferences.configUrl
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.api.FusEvent
import fleet.reporting.fus.api.FusEventLogger
import fleet.util.logging.KLoggers
import fleet.util.serialization.defaultJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds

private val logger = KLoggers.logger(FusApi::class)

/**
 * me is not used; values are passed in order as the event's field values.
 */
fun FusEvent.logDirect(eventLogger: FusEventLogger, me: Any?, vararg values: Any?) {
  log(eventLogger, values.toList())
}

/**
 * Keeps the events of the recorders in [allowedStates] in a local event log under [cachesPath];
 * nothing is sent anywhere.
 */
suspend fun withFusSendMachinery(
  httpClientFn: suspend () -> HttpClient,
  anonymizedMachineIdGenerator: (String, String) -> String,
  regionUrlMapper: suspend (String) -> String,
  dockVersion: String,
  allowedStates: Map<FusApiKind, StateFlow<Boolean?>>,
  cachesPath: Path,
  body: suspend (CoroutineScope, FusSendMachinery, FusDataProvider) -> Unit,
) = coroutineScope {
  // Events go under cachesPath/fus-events; httpClientFn and regionUrlMapper are not used here.
  body(this, FusSendMachinery(cachesPath.resolve("fus-events"), allowedStates), FusDataProvider(dockVersion, anonymizedMachineIdGenerator))
}

/**
 * Gives [body] the api of the recorder [fusApiKind], also in the coroutine context. Its events are
 * kept unless reporting is restricted here or the recorder is not allowed.
 */
suspend fun withFus(
  fusMachinery: FusSendMachinery,
  fusDataProvider: FusDataProvider,
  fusApiKind: FusApiKind,
  me: Any?,
  body: suspend CoroutineScope.(FusApi) -> Unit,
) {
  // Read once, when withFus starts; only an explicit false restricts, and a missing
  // reportingEnabled element does not.
  val restricted = currentCoroutineContext()[reportingEnabled]?.value == false
  val allowed = fusMachinery.allowedStates[fusApiKind]
  val eventLog = fusMachinery.eventLog(fusApiKind)
  val fusApi = FusApi { group, event, data ->
    if (restricted || allowed?.value == false) return@FusApi
    val line = buildJsonObject {
      put("time", System.currentTimeMillis())
      put("recorder", fusApiKind.recorderId)
      put("group", group)
      put("event", event)
      put("dockVersion", fusDataProvider.dockVersion)
      // JsonPrimitive of a null String gives JSON null, so null values stay as null fields.
      put("data", buildJsonObject { data.forEach { (name, value) -> put(name, JsonPrimitive(value)) } })
    }.toString()
    // One lock per machinery keeps appends from threads of this process from interleaving within a
    // line.
    synchronized(fusMachinery) {
      Files.createDirectories(eventLog.parent)
      // Each event is one JSON line; CREATE makes the file on the first event.
      Files.writeString(eventLog, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }
  }
  // body gets fusApi both as its argument and under fusApiKind.contextKey.
  withContext(DockContextElement(fusApiKind.contextKey, fusApi)) {
    body(fusApi)
  }
}

@Serializable
data class FusConfig(val salt: String)

/**
 * The recorder's configuration, loaded in [coroutineScope] from its config URL and reloaded twice a
 * day; null until the first load succeeds, retried after a failure.
 */
fun fusConfigFlow(
  coroutineScope: CoroutineScope,
  httpClient: suspend () -> HttpClient,
  regionUrlMapper: suspend (String) -> String,
  fusApiKind: FusApiKind,
  dockVersion: String,
  isAnonymizedMachineId: Boolean,
): StateFlow<FusConfig?> {
  val state = MutableStateFlow<FusConfig?>(null)
  /**
   * The loop lasts as long as coroutineScope; cancelling that scope stops the reloads.
   */
  coroutineScope.launch {
    // The URL is resolved once, so later reloads keep using the region that was mapped at start.
    val url = configUrl(regionUrlMapper("https://resources.config.example/fus/config/${fusApiKind.recorderId}.json"))
    while (true) {
      val next = try {
        // Each attempt makes a fresh client, and use closes it afterwards.
        httpClient().use { client ->
          state.value = defaultJson.decodeFromString(FusConfig.serializer(), client.get(url) { expectSuccess = true }.bodyAsText())
        }
        // The next load comes 12 hours after a success or 30 seconds after a failure; a failure
        // leaves the last good config in state.
        12.hours
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        logger.warn(e) { "failed to load usage statistics config from $url" }
        30.seconds
      }
      delay(next)
    }
  }
  return state
}

fun saltFromConfig(config: FusConfig): String = config.salt

/**
 * The id under which [recorderId] knows this machine, salted with [salt].
 */
fun generateMachineId(anonymizedMachineIdGenerator: (String, String) -> String, recorderId: String, salt: String): String =
  anonymizedMachineIdGenerator(recorderId, salt)

/**
 * Hashes a device id with a recorder id and salt, so that recorders cannot join their ids.
 */
fun anonymizeMachineId(deviceId: String, recorderId: String, salt: String): String =
  MessageDigest.getInstance("SHA-256").digest("$deviceId:$recorderId:$salt".toByteArray())
    .joinToString("") { "%02x".format(it) }
