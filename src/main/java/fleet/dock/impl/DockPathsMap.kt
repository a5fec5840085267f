/*
 * Builds a fixed table from path keys to lazily computed values and answers lookups from it.
 * Entries wrapped in lazyOf are evaluated while the constructor runs, but lazy { } entries run
 * only on the first getPath for their key, and Kotlin's default lazy mode computes each one once.
 * The config and caches lazies are shared, so paths derived from them reuse one computation.
 */
package fleet.dock.impl

import fleet.dock.api.DockPath
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.bootstrap.UserHome
import fleet.dock.connectors.DockPathKeys
import java.nio.file.Path

internal class DockPathsMap(distributionLayout: FleetDistributionLayout,
                            productName: String,
                            logsDirectoryPath: Path,
                            dockVersion: String) : DockPaths {
  /**
   * The stored value's type must match each key's type parameter, because getPath casts it without
   * checking.
   */
  val map: Map<DockPath<*>, Lazy<Any?>> = buildMap {
    val appDirectory = distributionLayout.appDirectory()
    // A null appDirectory makes this entry null; otherwise, for product X, it is
    // appDirectory/X.cfg.
    put(DockPathKeys.fleetCfgPath, lazyOf(appDirectory?.resolve("$productName.cfg")))
    put(DockPathKeys.bundledCodeCachePath, lazyOf(distributionLayout.bundledCodeCacheDirectory()))
    put(DockPathKeys.defaultShipDescriptorPath, lazyOf(distributionLayout.bootstrapDirectory().resolve("ship.json")))
    put(DockPathKeys.defaultBundlesDescriptorsPath, lazyOf(distributionLayout.bootstrapDirectory().resolve("bundles.json")))
    put(DockPathKeys.launcherPath, lazyOf(distributionLayout.launcherFile()))
    put(DockPathKeys.printEnvPath, lazyOf(distributionLayout.printenvFile()))
    put(DockPathKeys.installedViaToolboxPath, lazyOf(distributionLayout.installedViaToolboxPath))
    val userHome = UserHome.userHome
    val configPathLazy = lazy { getConfigDirectoryPath(userHome) }
    put(DockPathKeys.configPath, configPathLazy)
    put(DockPathKeys.logsPath, lazyOf(logsDirectoryPath))
    val cachesPathLazy = lazy { getCachesDirectoryPath(userHome) }
    put(DockPathKeys.cachesPath, cachesPathLazy)
    // Both of these derive from the shared caches lazy, so forcing either one also resolves
    // cachesPath.
    put(DockPathKeys.codeCachePath, lazy { codeCachePath(cachesPathLazy) })
    put(DockPathKeys.heapDumpPath, lazy { heapDumpPath(cachesPathLazy) })
    put(DockPathKeys.bundledIntelliJPath, lazy { findBundledIntelliJ(distributionLayout) })
    put(DockPathKeys.userHomePath, lazyOf(userHome))
    put(DockPathKeys.preferencesPath, lazy { getPreferencesDirectoryPath(configPathLazy.value) })
    put(DockPathKeys.keymapPath, lazyOf(distributionLayout.keymapFile()))
    // For product X and version 1.0 this is appDirectory/cds/X-1.0.jsa, or null when there is no
    // app directory.
    put(DockPathKeys.appCDSDumpPath, lazyOf(distributionLayout.appDirectory()?.resolve("cds/$productName-${dockVersion}.jsa")))
    put(DockPathKeys.appCDSDumpExecutablePath, lazy { appCDSDumpExecutablePath() })
    put(DockPathKeys.appCDSBuildClassListExecutablePath, lazy { appCDSBuildClassListExecutablePath() })
  }

  // Unknown keys resolve to null
  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getPath(key: DockPath<T>): T? = map[key]?.value as T?
}
