package fleet.dock.metadata

import kotlinx.serialization.Serializable

/**
 * What an installation tells about its dock (bootstrap/dockMetadata.json).
 */
@Serializable
data class DockMetadata(
  val dockApplicationVersion: String?,
  val rhdeCounterHwId: String?,
  val rhdeCounterHwName: String?,
  val apiVersion: String? = null,
)
