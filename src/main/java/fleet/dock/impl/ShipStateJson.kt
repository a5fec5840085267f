/*
 * Serializes a ship's state on demand, reading ship.state.value afresh on each call, converting it
 * with shipStateSerializable and encoding it with defaultJson.
 */
package fleet.dock.impl

import fleet.dock.api.Ship
import fleet.dock.connectors.ShipStateSerializable
import fleet.util.serialization.defaultJson

import kotlinx.serialization.encodeToString

internal class ShipStateJson(
  private val ship: Ship,
) : suspend () -> String {
  override suspend fun invoke(): String =
    defaultJson.encodeToString<ShipStateSerializable>(shipStateSerializable(ship.state.value))
}
