/*
 * Locates the dock's directories: per-user ones from the platform's conventions and installation
 * ones from the fleet.installation.path setting. Getters that need the installation fail when it
 * is unset, while the nullable ones return null.
 */
package fleet.dock.bootstrap

import fleet.preferences.fleetProperty
import fleet.util.os.Os
import java.lang.management.ManagementFactory
import java.nio.file.Path

const val PRODUCT_NAME = "dock"

object UserHome {
  /**
   * Read from the system property on every access.
   */
  val userHome: Path get() = Path.of(System.getProperty("user.home"))
}

object FleetBootstrapProperties {
  /**
   * An unset setting, or any value other than "true", gives false.
   */
  fun isFleetDistributionMode(): Boolean = fleetProperty("fleet.distribution.mode").toBoolean()
}

object FleetBootstrap {
  /**
   * Example: ~/Library/Application Support/dock on macOS, %APPDATA%\dock on Windows, and
   * $XDG_CONFIG_HOME/dock or ~/.config/dock elsewhere. Resolving an empty subdirectory leaves the
   * path unchanged.
   */
  fun defaultConfigDirectoryPath(userHome: Path): Path =
    platformPath(userHome, "Application Support", "APPDATA", "", "XDG_CONFIG_HOME", ".config", "")

  /**
   * The dock's directory of one kind: on macOS under ~/Library/[macDirectory], on Windows under the
   * folder that [windowsVariable] names, elsewhere under [xdgVariable] or ~/[xdgDefault]; the
   * product's folder and then [windowsSubdirectory] or [xdgSubdirectory] follow.
   */
  fun platformPath(userHome: Path,
                   macDirectory: String,
                   windowsVariable: String,
                   windowsSubdirectory: String,
                   xdgVariable: String,
                   xdgDefault: String,
                   xdgSubdirectory: String): Path =
    when (Os.type) {
      Os.Type.MacOS -> userHome.resolve("Library").resolve(macDirectory).resolve(PRODUCT_NAME)
      // An unset Windows variable falls back to the user home.
      Os.Type.Windows -> Path.of(System.getenv(windowsVariable) ?: userHome.toString()).resolve(PRODUCT_NAME).resolve(windowsSubdirectory)
      else -> (System.getenv(xdgVariable)?.let { Path.of(it) } ?: userHome.resolve(xdgDefault)).resolve(PRODUCT_NAME).resolve(xdgSubdirectory)
    }
}

/**
 * Where an installation keeps its parts, below the directory that the setting
 * fleet.installation.path names.
 */
class FleetDistributionLayout(private val installation: Path?) {
  fun installationDirectory(): Path? = installation
  fun appDirectory(): Path? = installation
  /**
   * Throws IllegalArgumentException when no installation path is set.
   */
  fun bootstrapDirectory(): Path = requireNotNull(installation) { "fleet.installation.path is not set" }.resolve("bootstrap")
  fun bundledCodeCacheDirectory(): Path = requireNotNull(installation) { "fleet.installation.path is not set" }.resolve("code-cache")
  fun launcherFile(): Path? = installation?.resolve("bin")?.resolve(PRODUCT_NAME)
  fun printenvFile(): Path = requireNotNull(installation) { "fleet.installation.path is not set" }.resolve("bin").resolve("printenv")
  fun keymapFile(): Path? = installation?.resolve("keymap.json")

  companion object {
    // A relative setting is made absolute against the working directory and normalized.
    fun fromSettings(): FleetDistributionLayout =
      FleetDistributionLayout(fleetProperty("fleet.installation.path")?.let { Path.of(it).toAbsolutePath().normalize() })
  }
}

class DockStartupStatistics {
  /**
   * Milliseconds since the epoch at which the JVM started.
   */
  fun jvmStartTimeMs(): Long = ManagementFactory.getRuntimeMXBean().startTime
}
