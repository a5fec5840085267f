/*
 * Resolves the filesystem locations a dock process needs (config, caches, logs, preferences, code
 * cache, heap dumps, CDS helpers and the IntelliJ backend executable) and serves them through
 * DockPaths lookups keyed by DockPathKey. dockPaths builds a map of lazy values, so each location
 * is computed only on its first getPath call. Entries derived from caches or config share the same
 * Lazy instances. Each directory getter prefers a fleetProperty override, made absolute and
 * normalized, and otherwise falls back to a FleetBootstrap default.
 */
package fleet.dock.impl

import fleet.dock.api.DockPathKey
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.FleetBootstrap
import fleet.dock.bootstrap.FleetBootstrapProperties
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.DockPathKeys
import fleet.preferences.FleetFromSourcesPaths
import fleet.preferences.fleetProperty
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import fleet.util.os.Os
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

fun dockPaths(distributionLayout: FleetDistributionLayout, dockVersion: String, logsDirectoryPath: Path, productName: String): DockPaths =
  span("DockPaths") {
    object : DockPaths {
      // Every path is resolved lazily on first lookup
      private val map = run {
        // userHome is null when the property is absent; the !! below then fails only when caches
        // or config is first read, not when the object is built.
        val userHome: Path? = System.getProperty("user.home")?.let { Path.of(it) }
        // codeCachePath and heapDumpPath reuse this one Lazy, so the caches directory is resolved
        // at most once.
        val cachesPath = lazy { getCachesDirectoryPath(userHome!!) }
        val configPath = lazy { getConfigDirectoryPath(userHome!!) }
        mapOf<DockPathKey<*>, Lazy<Any?>>(
          DockPathKeys.configPath to configPath,
          DockPathKeys.cachesPath to cachesPath,
          DockPathKeys.logsPath to lazyOf(logsDirectoryPath),
          DockPathKeys.codeCachePath to lazy { codeCachePath(cachesPath) },
          DockPathKeys.heapDumpPath to lazy { heapDumpPath(cachesPath) },
          DockPathKeys.bundledIntelliJPath to lazy { findBundledIntelliJ(distributionLayout) },
          DockPathKeys.preferencesPath to lazy { getPreferencesDirectoryPath(configPath.value) },
          DockPathKeys.cdsPath to lazy { appCDSDumpExecutablePath() },
          DockPathKeys.classListPath to lazy { appCDSBuildClassListExecutablePath() },
        )
      }

      /**
       * The cast relies on each key being mapped to a value of its own T. An unmapped key returns
       * null, and so do entries whose value is null, such as a missing bundled backend.
       */
      @Suppress("UNCHECKED_CAST")
      override fun <T : Any> getPath(key: DockPathKey<T>): T? = map[key]?.value as T?
    }
  }

suspend fun withDockPaths(distributionLayout: FleetDistributionLayout, dockVersion: String, logsDirectoryPath: Path, productName: String, body: suspend CoroutineScope.(DockPaths) -> Unit) {
  spannedScope("withDockPaths") {
    val dockPaths = DockPathsMap(distributionLayout, productName, logsDirectoryPath, dockVersion)
    // Passing dockPaths to withContext means DockPathsMap is a coroutine context element, visible
    // to code running inside body.
    withContext(dockPaths) {
      body(dockPaths)
    }
  }
}

/**
 * Reading cachesPath.value forces the shared caches lookup if it has not run yet.
 */
internal fun codeCachePath(cachesPath: Lazy<Path>): Path = cachesPath.value.resolve("downloaded-code-cache")

internal fun heapDumpPath(cachesPath: Lazy<Path>): Path = cachesPath.value.resolve("heapDumps")

internal fun appCDSDumpExecutablePath(): Path? =
  if (FleetBootstrapProperties.isFleetDistributionMode()) {
    // Takes the current process executable, follows symlinks with toRealPath, then names a sibling
    // "cds". get() throws if the command is unavailable.
    Path.of(ProcessHandle.current().info().command().get()).toRealPath().resolveSibling("cds")
  }
  else {
    null
  }

internal fun appCDSBuildClassListExecutablePath(): Path? =
  if (FleetBootstrapProperties.isFleetDistributionMode()) {
    Path.of(ProcessHandle.current().info().command().get()).toRealPath().resolveSibling("classList")
  }
  else {
    null
  }

/**
 * Throws IllegalArgumentException when no config path resolves; the result is
 * configPath/localStorage.
 */
fun DockPaths.localStoragePath(): Path =
  requireNotNull(getPath(DockPathKeys.configPath)).resolve("localStorage").toAbsolutePath().normalize()

/**
 * An override such as "conf" is resolved against the working directory before normalizing.
 */
fun getConfigDirectoryPath(userHome: Path): Path =
  fleetProperty("fleet.config.path")?.let { Paths.get(it).toAbsolutePath().normalize() }
    ?: FleetBootstrap.defaultConfigDirectoryPath(userHome)

/**
 * Without an override, preferences live directly in the config directory.
 */
internal fun getPreferencesDirectoryPath(configPath: Path): Path =
  fleetProperty("fleet.preferences.path")?.let { Paths.get(it).toAbsolutePath().normalize() }
    ?: configPath

internal fun getCachesDirectoryPath(userHome: Path): Path =
  fleetProperty("fleet.caches.path")?.let { Paths.get(it).toAbsolutePath().normalize() }
    ?: FleetBootstrap.platformPath(userHome, "Caches", "LOCALAPPDATA", "", "XDG_CACHE_HOME", ".cache", "")

fun getLogsDirectoryPath(userHome: Path): Path =
  fleetProperty("fleet.log.path")?.let { Paths.get(it).toAbsolutePath().normalize() }
    ?: FleetBootstrap.platformPath(userHome, "Logs", "LOCALAPPDATA", "log", "XDG_CACHE_HOME", ".cache", "log")

/**
 * The logger is created only on first use.
 */
private val logger: KLogger by lazy { logger<DockPaths>() }

/**
 * A custom backend property wins outright. Otherwise the result is null unless an app directory
 * exists and useEmbedded is "true". Otherwise the embedded backend is located per OS. Any chosen
 * path that does not exist throws IllegalStateException.
 */
fun findBundledIntelliJ(distributionLayout: FleetDistributionLayout): Path? {
  val backendCustomLocation = fleetProperty("fleet.backend.directoryPath")
  val appDir = distributionLayout.appDirectory()
  when {
    backendCustomLocation != null -> {
      logger.info { "Using backendCustomLocation at '${backendCustomLocation}'" }
      val backendCustomLocationPath = Path.of(backendCustomLocation)
      var backendExecutable = backendExecutablePath(backendCustomLocationPath)
      // The fallback's single() throws if the custom location holds zero or several FleetBackend*
      // entries.
      if (!backendExecutable.exists()) {
        logger.warn { "Backend executable not found at '${backendExecutable}'" }
        // Look for the single FleetBackend* directory inside the custom location
        backendExecutable = backendExecutablePath(backendCustomLocationPath.listDirectoryEntries("FleetBackend*").single())
      }
      return checkNotNull(backendExecutable.takeIf { it.exists() }) {
        "Backend not found at '${backendExecutable}'"
      }.also {
        logger.info { "Using custom IntelliJ backend at '${backendExecutable}'" }
      }
    }
    // String?.toBoolean() is false for null, so an unset property disables the embedded backend.
    appDir == null || !fleetProperty("fleet.backend.useEmbedded").toBoolean() -> {
      return null
    }
    else -> {
      // Linux climbs one extra level above the app directory. MacOS expects exactly one
      // FleetBackend* bundle under Frameworks.
      val backendDir = when (Os.type) {
        Os.Type.Linux -> appDir.parent.resolveSibling("backend")
        Os.Type.Windows -> appDir.resolveSibling("backend")
        Os.Type.MacOS -> appDir.resolveSibling("Frameworks").listDirectoryEntries("FleetBackend*").single()
        else -> error("Unknown OS")
      }
      logger.info { "Using embedded IntelliJ backend" }
      return checkNotNull(backendExecutablePath(backendDir).takeIf { it.exists() }) {
        "Embedded backend not found at '${backendDir}'"
      }
    }
  }
}

/**
 * Each OS uses its own executable layout beneath the backend directory.
 */
private fun backendExecutablePath(backendDirectory: Path): Path =
  when (Os.type) {
    Os.Type.Linux -> backendDirectory.resolve("bin/fleet_backend.sh")
    Os.Type.Windows -> backendDirectory.resolve("bin/fleet_backend64.exe")
    Os.Type.MacOS -> backendDirectory.resolve("Contents/MacOS/fleet_backend")
    else -> error("Unknown OS")
  }

/**
 * Gives the marker file's location, or null when running from sources or the install directory is
 * unknown. On Mac the file sits inside Contents.
 */
val FleetDistributionLayout.installedViaToolboxPath: Path?
  get() {
    val fileName = "installed-via-toolbox"
    val installDir = installationDirectory()
    return when {
      FleetFromSourcesPaths.isRunningFromSources() -> null
      installDir == null -> null
      Os.isMac() -> installDir.resolve("Contents").resolve(fileName)
      else -> installDir.resolve(fileName)
    }
  }
