package fleet.preferences

/**
 * A setting of the dock: a JVM system property, else an environment variable of the same name in
 * upper case with dots as underscores (fleet.config.path → FLEET_CONFIG_PATH).
 */
fun fleetProperty(name: String): String? =
  System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_'))

/**
 * An unset value, or any value other than "true" in any case, reads false; the property is read
 * again on every access.
 */
val isFleetDevMode: Boolean get() = fleetProperty("fleet.dev.mode").toBoolean()

val isFleetTestMode: Boolean get() = fleetProperty("fleet.test.mode").toBoolean()

val shipAutoUpdateEnabled: Boolean get() = fleetProperty("fleet.ship.autoUpdate").toBoolean()

object FleetFromSourcesPaths {
  // This follows the same rule as the other flags.
  fun isRunningFromSources(): Boolean = fleetProperty("fleet.from.sources").toBoolean()
}

/**
 * Points an outside configuration URL at the origin that the setting fleet.config.origin names, so
 * that `https://host/path` is fetched from `origin/host/path`; without the setting it stays.
 */
fun configUrl(url: String): String =
  fleetProperty("fleet.config.origin")?.let { origin -> origin.trimEnd('/') + "/" + url.substringAfter("://") } ?: url
