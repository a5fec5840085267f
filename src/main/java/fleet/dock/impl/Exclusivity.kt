package fleet.dock.impl

import fleet.util.logging.KLoggers
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.dockApiVersion
import fleet.dock.connectors.shipAutoUpdateEnabledKey
import fleet.dock.impl.ExclusivityResult.FAILED
import fleet.dock.impl.ExclusivityResult.SUCCESS
import fleet.net.HttpClientApi
import fleet.tracing.spannedScope
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.io.path.createFile
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteIfExists
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Holds only a logger keyed to Exclusivity for log output.
 */
internal object Exclusivity {
  val log = KLoggers.logger<Exclusivity>()
}

/**
 * Reads LocalStorage, DockPaths and DockExit from the coroutine context and throws if any is
 * missing; a missing auto-update key means false.
 */
@Deprecated("pass arguments directly")
suspend fun withHttpApiExclusively(args: Array<String>,
                                   normalizedArgsDeferred: Deferred<Array<String>?>,
                                   shipScopeDeferred: Deferred<ShipScope>,
                                   recentShipsDeferred: Deferred<RecentShips>,
                                   cacheDir: Path,
                                   httpClientApi: HttpClientApi, 
                                   runMode: RunMode,
                                   protocolHandler: Deferred<FleetProtocolHandler>,
                                   body: suspend (CoroutineScope, ExclusivityResult) -> Unit) =
  withHttpApiExclusively(
    args = args,
    normalizedArgsDeferred = normalizedArgsDeferred,
    shipScopeDeferred = shipScopeDeferred,
    recentShipsDeferred = recentShipsDeferred,
    cacheDir = cacheDir,
    httpClientApi = httpClientApi,
    localStorage = coroutineContext[LocalStorage]!!,
    dockApiVersion = coroutineContext[dockApiVersion]?.value,
    dockPaths = coroutineContext[DockPaths]!!,
    dockExit = coroutineContext[DockExit]!!,
    runMode = runMode,
    shipAutoUpdateEnabled = coroutineContext[shipAutoUpdateEnabledKey]?.value ?: false,
    protocolHandler = protocolHandler,
    body = body,
  )

/**
 * Runs [body] on coroutine that's launched concurrently. Coroutine that runs [body] is provided with streams to incoming HTTP API connections,
 * that happen in other processes.
 * If other process is running exclusively it will be given chance to handle this process connection and this process will exit.
 * Otherwise this process's HTTP API will be exclusive until body returns.
 * Exclusivity is enforced with a file lock located in [cacheDir].
 */
suspend fun withHttpApiExclusively(args: Array<String>,
                                   normalizedArgsDeferred: Deferred<Array<String>?>,
                                   shipScopeDeferred: Deferred<ShipScope>,
                                   recentShipsDeferred: Deferred<RecentShips>,
                                   cacheDir: Path,
                                   httpClientApi: HttpClientApi,
                                   localStorage: LocalStorage,
                                   dockApiVersion: String?,
                                   dockPaths: DockPaths,
                                   dockExit: DockExit,
                                   runMode: RunMode,
                                   shipAutoUpdateEnabled: Boolean,
                                   protocolHandler: Deferred<FleetProtocolHandler>,
                                   body: suspend (CoroutineScope, ExclusivityResult) -> Unit) {
  // Generating the class list skips locking, address files and HTTP setup and reports SUCCESS
  // directly.
  if (runMode == RunMode.GenerateAppCdsClassList) {
    return coroutineScope {
      body(this, SUCCESS)
    }
  }
  spannedScope("withHttpApi") {
    val host = getArgumentValue(args, "--dockHost") ?: "127.0.0.1"
    // A missing or non-numeric --dockPort gives 0, the port number conventionally used to ask the
    // system to choose one.
    val port = getArgumentValue(args, "--dockPort")?.toIntOrNull() ?: 0
    val lockFile = cacheDir.resolve("dock.lock")
    val addressFile = cacheDir.resolve("dock.address")
    val csrfTokenFile = cacheDir.resolve("dock.csrftoken")
    // shared with each launch attempt, which may update them
    val attempt = AtomicReference<Int?>(0)
    val retryPolicy = AtomicReference<RetryPolicy?>(RetryPolicy.NoDelay(3))
    var result = FAILED
    while (true) {
      // Stops on cancellation or on any result other than FAILED, so only a failed attempt is
      // retried.
      if (!coroutineContext.isActive || result != FAILED) {
        break
      }
      // Counting starts at 1 for the first pass, so NoDelay(3) allows three lock attempts unless a
      // launch attempt replaces the policy or resets the shared counter.
      attempt.set(attempt.get()!! + 1)
      if (attempt.get()!! > retryPolicy.get()!!.times) {
        Exclusivity.log.error("Number of attempts to launch Fleet exceeded. Shutting down.")
        break
      }
      val attemptLaunch = LaunchAttempt(
        addressFile,
        runMode,
        retryPolicy,
        attempt,
        csrfTokenFile,
        shipScopeDeferred,
        recentShipsDeferred,
        host,
        port,
        httpClientApi,
        localStorage,
        dockApiVersion,
        dockPaths,
        shipAutoUpdateEnabled,
        dockExit,
        protocolHandler,
        body,
        args,
        normalizedArgsDeferred)
      result = withFileLock(lockFile, attemptLaunch) ?: FAILED
    }
    // A SUCCESS run has already handed the scope to body while holding the lock; any other outcome
    // reaches body once here, after the loop, without the lock.
    if (result != SUCCESS) {
      body(this, result)
    }
  }
}

/**
 * Creates a configuration file [filePath] that depends on life of [body].
 * If [body] fails file is also deleted.
 */
internal suspend fun withDockConfigurationFile(filePath: Path, body: suspend CoroutineScope.() -> Unit) {
  // Any leftover file is removed first, because createFile fails when the path already exists.
  val file = runInterruptible(Dispatchers.IO) {
    filePath.deleteIfExists()
    filePath.createParentDirectories().createFile()
  }
  try {
    coroutineScope(body)
  }
  catch (t: Throwable) {
    // Deletion runs before rethrowing, and NonCancellable lets it run in a cancelled coroutine too,
    // so a failed or cancelled body does not leave a file behind.
    withContext(Dispatchers.IO + NonCancellable) {
      file.deleteIfExists()
    }
    throw t
  }
  // On normal return the file is removed too, so it exists only while body runs.
  runInterruptible(Dispatchers.IO) {
    file.deleteIfExists()
  }
}

/**
 * Returns the token after the first exact match of name; a flag given as the last argument counts
 * as absent, and "--name=value" forms are not recognised.
 */
private fun getArgumentValue(args: Array<String>, name: String): String? {
  val argIdx = args.indexOfFirst { it == name }
  if (argIdx != -1) {
    if (argIdx + 1 < args.size) {
      return args[argIdx + 1]
    }
  }
  return null
}
