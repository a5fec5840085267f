/*
 * Declares two fixed regions and the context keys that carry region data to coroutines:
 * regionsDockContext wraps the user's settings under a file-private key, while regionUrlMapperKey
 * holds a suspending function that rewrites a URL.
 */
package fleet.dock.connectors.region

import fleet.dock.api.DockContextElement
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.CoroutineContext

class Region(val externalId: String)

object Regions {
  val default: Region = Region("default")
  val china: Region = Region("china")
}

/**
 * The region that the user selected.
 */
class RegionSettings(val selectedRegion: StateFlow<String>)

val regionUrlMapperKey: DockContextElement.Key<suspend (String) -> String> = DockContextElement.Key("regionUrlMapper")

private val regionSettingsKey: DockContextElement.Key<RegionSettings> = DockContextElement.Key("regionSettings")

/**
 * Because the key is private, only code in this file can read these settings back from a context.
 */
fun regionsDockContext(regionSettings: RegionSettings): CoroutineContext = DockContextElement(regionSettingsKey, regionSettings)
