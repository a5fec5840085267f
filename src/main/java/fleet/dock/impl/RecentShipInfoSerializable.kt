/*
 * Flat serializable form of a recent ship entry, with type, params and state reduced to plain
 * strings and maps.
 */
package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.connectors.ShipPluginDescriptorSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The descriptor is written under the key shipBundleDescriptorV2 through
 * ShipPluginDescriptorSerializer, and its null default lets data without that key still decode.
 */
@Serializable
data class RecentShipInfoSerializable(
  val shipType: String,
  val shipParams: String,
  val shipState: Map<String, String>,
  @Serializable(with = ShipPluginDescriptorSerializer::class)
  @SerialName("shipBundleDescriptorV2")
  val shipBundleDescriptor: ShipDescriptor? = null,
  val meta: Map<String, String>
)
