/*
 * Names the paths the dock can look up through DockPaths.getPath, each typed as a Path. A lookup
 * returns null for a key that the DockPaths holds nothing for, so the dock's start wraps the paths
 * it needs in requireNotNull.
 */
package fleet.dock.connectors

import fleet.dock.api.DockPathKey
import java.nio.file.Path

/**
 * DockPathKey does not override equals, so lookups must use these instances; a new key with the
 * same name would not match.
 */
object DockPathKeys {
  val fleetCfgPath = DockPathKey<Path>("fleetCfgPath")
  val bundledCodeCachePath = DockPathKey<Path>("bundledCodeCachePath")
  val defaultShipDescriptorPath = DockPathKey<Path>("defaultShipDescriptorPath")
  val defaultBundlesDescriptorsPath = DockPathKey<Path>("defaultBundlesDescriptorsPath")
  val launcherPath = DockPathKey<Path>("launcherPath")
  val printEnvPath = DockPathKey<Path>("printEnvPath")
  val installedViaToolboxPath = DockPathKey<Path>("installedViaToolboxPath")
  val configPath = DockPathKey<Path>("configPath")
  val logsPath = DockPathKey<Path>("logsPath")
  val cachesPath = DockPathKey<Path>("cachesPath")
  val codeCachePath = DockPathKey<Path>("codeCachePath")
  val heapDumpPath = DockPathKey<Path>("heapDumpPath")
  val bundledIntelliJPath = DockPathKey<Path>("bundledIntelliJPath")
  val userHomePath = DockPathKey<Path>("userHomePath")
  val preferencesPath = DockPathKey<Path>("preferencesPath")
  val keymapPath = DockPathKey<Path>("keymapPath")
  val appCDSDumpPath = DockPathKey<Path>("appCDSDumpPath")
  val appCDSDumpExecutablePath = DockPathKey<Path>("appCDSDumpExecutablePath")
  val appCDSBuildClassListExecutablePath = DockPathKey<Path>("appCDSBuildClassListExecutablePath")
  val cdsPath = DockPathKey<Path>("cdsPath")
  val classListPath = DockPathKey<Path>("classListPath")
}
