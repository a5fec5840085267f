/*
 * Serializes a ShipId as its id string and rebuilds it through the ShipId constructor.
 */
package fleet.dock.impl

import fleet.dock.api.ShipId
import fleet.util.serialization.StringSerializer

internal class ShipIdSerializer : StringSerializer<ShipId>(ShipId::id, ::ShipId)
