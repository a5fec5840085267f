/*
 * Starts the dock. Logging, directories, local storage, the shell environment, HTTP, machine id,
 * region mapping and usage statistics are set up in turn, each wrapping the next. The dock API
 * then runs in a child coroutine while requests are served over the HTTP API. The dock API hands
 * back the ship scope and recent ships through two deferreds, which the HTTP layer receives. How
 * long this process keeps running depends on the exclusivity result and the run mode, and run's
 * result becomes the process exit code.
 */
package fleet.dock.bootstrap

import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockContextElement
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipScope
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.LifecycleReports
import fleet.dock.connectors.dockApiVersion
import fleet.dock.connectors.region.Regions
import fleet.dock.impl.DockLifecycleReports
import fleet.dock.impl.ExclusivityResult
import fleet.dock.impl.FleetProtocolHandler
import fleet.dock.impl.FleetProtocolHandlerImpl
import fleet.dock.impl.RunMode
import fleet.dock.impl.blockShutdown
import fleet.dock.impl.fus.loadMachineId
import fleet.dock.impl.fus.withMachineId
import fleet.dock.impl.getConfigDirectoryPath
import fleet.dock.impl.getLogsDirectoryPath
import fleet.dock.impl.inDirectory
import fleet.dock.impl.localStoragePath
import fleet.dock.impl.network.createTrustManager
import fleet.dock.impl.readDockMetadata
import fleet.dock.impl.region.regionUrlMapper
import fleet.dock.impl.setupHeapDumpPath
import fleet.dock.impl.withDockApi
import fleet.dock.impl.withDockExit
import fleet.dock.impl.withDockPaths
import fleet.dock.impl.withHttpApiExclusively
import fleet.dock.impl.withLogging
import fleet.dock.impl.withMainFus
import fleet.dock.impl.withShellEnvironment
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import fleet.reporting.fus.impl.anonymizeMachineId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * The dock's start: one dock runs per user; a second start hands its open request to it.
 */
object Dock {
  /**
   * Given to blockShutdown in milliseconds, so five seconds.
   */
  private const val SHUTDOWN_TIMEOUT_MS = 5_000L

  /**
   * The layer that a ship bundle's code is loaded from.
   */
  private val shipLayerSelectors = setOf(ShipLayerSelector("ship"))

  /**
   * Flags whose value is the next argument; normalizeArgs skips the value along with the flag.
   */
  private val flagsWithValues = setOf("--caller", "--dockHost", "--dockPort")
  /**
   * Run modes that may come first among the arguments; normalizeArgs never treats such a first
   * argument as a path.
   */
  private val modes = setOf("pre-uninstallation", "generate-app-cds-class-list", "post-installation", "post-installation-optional")

  @JvmStatic
  fun main(args: Array<String>) {
    exitProcess(run(args))
  }

  /**
   * The paths among [args] made absolute against this process's working directory; flags, their
   * values and the run mode are left out.
   */
  fun normalizeArgs(args: Array<String>): Array<String> {
    val workingDirectory = Path.of("").toAbsolutePath()
    val paths = mutableListOf<String>()
    // Example: ["post-installation", "--caller", "x", "-v", "proj"] starts at index 1, skips
    // "--caller" and "x", skips "-v", and yields only "<working dir>/proj".
    var i = if (args.firstOrNull() in modes) 1 else 0
    while (i < args.size) {
      val arg = args[i]
      when {
        // Steps over the flag's value; the i++ below steps over the flag itself.
        arg in flagsWithValues -> i++
        arg.startsWith("-") -> {}
        else -> paths.add(workingDirectory.resolve(arg).normalize().toString())
      }
      i++
    }
    return paths.toTypedArray()
  }

  fun run(args: Array<String>): Int {
    val runMode = RunMode.parseFrom(args)
    val layout = FleetDistributionLayout.fromSettings()
    val userHome = UserHome.userHome
    val logsPath = getLogsDirectoryPath(userHome)
    // Implementation-Version comes from the jar manifest; without one, or without a package, the
    // version is "dev".
    val dockVersion = Dock::class.java.`package`?.implementationVersion ?: "dev"
    return withLogging(getConfigDirectoryPath(userHome), logsPath, PRODUCT_NAME) { logger ->
      logger.info { "Starting dock $dockVersion in $runMode" }
      runBlocking(Dispatchers.Default) {
        blockShutdown(SHUTDOWN_TIMEOUT_MS, logsPath, null) {
          withDockExit("dock-exit") { dockExit ->
            withDockPaths(layout, dockVersion, logsPath, PRODUCT_NAME) { dockPaths ->
              val cachesPath = requireNotNull(dockPaths.getPath(DockPathKeys.cachesPath))
              setupHeapDumpPath(requireNotNull(dockPaths.getPath(DockPathKeys.heapDumpPath)))
              LocalStorage.inDirectory(dockPaths.localStoragePath()) {
                withShellEnvironment(layout) { _, environment, proxySettings ->
                  val proxyConfiguration: suspend () -> HttpProxyConfiguration = { HttpProxyConfiguration.fromProxySettings(proxySettings.await()) }
                  val httpClientApi = HttpClientApi(createTrustManager(), proxyConfiguration)
                  withContext(httpClientApi) {
                    withMachineId { _ ->
                      val selectedRegion = MutableStateFlow(Regions.default.externalId)
                      regionUrlMapper(selectedRegion) { httpClientApi.httpClient() }.use { mapper ->
                        val anonymizedMachineIdGenerator = { recorderId: String, salt: String -> anonymizeMachineId(loadMachineId(), recorderId, salt) }
                        withMainFus(cachesPath, httpClientApi, mapper, dockVersion, anonymizedMachineIdGenerator) { _ ->
                          DockLifecycleReports.reportAppStartStop(LifecycleReports.AppType.Dock, DockStartupStatistics()) {
                            val dockMetadata = layout.readDockMetadata()
                            val shipScope = CompletableDeferred<ShipScope>()
                            val recentShips = CompletableDeferred<RecentShips>()
                            val dockApi = launch {
                              // Runs until cancelled: the callback completes both deferreds and
                              // then waits, so the ship scope stays usable for the rest of the
                              // run.
                              withDockApi(ModuleLayer.boot(), dockMetadata, mapper, { proxyConfiguration() }, dockVersion, shipLayerSelectors,
                                          ModuleLayerLoader(Dock::class.java.classLoader)) { scope, recent ->
                                shipScope.complete(scope)
                                recentShips.complete(recent)
                                awaitCancellation()
                              }
                            }
                            // Created already completed, so awaiting it never suspends.
                            val protocolHandler = CompletableDeferred<FleetProtocolHandler>(FleetProtocolHandlerImpl())
                            // Exposes the API version from the installation's metadata to
                            // everything below; "dummy" is used when the metadata has none.
                            withContext(DockContextElement(dockApiVersion, dockMetadata.apiVersion ?: "dummy")) {
                              // The normalized paths are handed over as an already completed
                              // deferred.
                              withHttpApiExclusively(args, CompletableDeferred(normalizeArgs(args)), shipScope, recentShips, cachesPath,
                                                     httpClientApi, runMode, protocolHandler) { scope, result ->
                                when (result) {
                                  ExclusivityResult.SUCCESS -> when (runMode) {
                                    // A normal start stays up until something asks the dock to
                                    // exit.
                                    RunMode.Default -> dockExit.join()
                                    else -> {
                                      // No post-installation work exists: the run quits once it is set up, or
                                      // when it is asked to.
                                      val setUp = scope.launch {
                                        // Other modes quit with 0 once the dock API has handed
                                        // over its ship scope and the shell environment is ready.
                                        shipScope.await()
                                        environment.await()
                                        logger.info { "$runMode finished" }
                                        dockExit.quit(0)
                                      }
                                      dockExit.join()
                                      // If the dock was asked to exit before setup finished, the
                                      // waiting job is dropped.
                                      setUp.cancel()
                                    }
                                  }
                                  // Another dock took the request, so this process ends with exit
                                  // code 0.
                                  ExclusivityResult.REQUEST_SENT -> dockExit.quit(0)
                                  // A failed exclusivity check ends with exit code 1.
                                  ExclusivityResult.FAILED -> dockExit.quit(1)
                                }
                              }
                            }
                            // The dock API job waits for cancellation, so without this it would
                            // keep the enclosing scope from completing.
                            dockApi.cancel()
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
