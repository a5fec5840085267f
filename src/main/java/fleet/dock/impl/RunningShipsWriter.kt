/*
 * A callable that serializes the running-ship map, keyed by string, to JSON with the shared
 * defaultJson settings and appends it to the writer.
 */
package fleet.dock.impl

import fleet.dock.connectors.RunningShipInfoSerializable
import fleet.util.serialization.defaultJson
import java.io.Writer
import kotlinx.serialization.encodeToString

internal class RunningShipsWriter(
  private val data: Map<String, RunningShipInfoSerializable>,
  private val writer: Writer,
) : () -> Unit {
  override fun invoke() {
    // The whole map is encoded into one string in memory before anything is written.
    val json: String = defaultJson.encodeToString(data)
    writer.append(json)
  }
}
