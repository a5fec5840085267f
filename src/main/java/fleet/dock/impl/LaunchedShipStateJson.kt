/*
 * Renders a launched ship's state as JSON only when invoked, not at construction.
 */
package fleet.dock.impl

import fleet.dock.api.Ship
import fleet.dock.connectors.ShipStateSerializable
import fleet.util.serialization.defaultJson
import kotlinx.serialization.encodeToString

internal class LaunchedShipStateJson(
  private val ship: Ship,
) : suspend () -> String {
  override suspend fun invoke(): String {
    // State is read from state.value on each call, so every invocation reflects the current value.
    return defaultJson.encodeToString<ShipStateSerializable>(ship.state.value.let(::shipStateSerializable))
  }
}
