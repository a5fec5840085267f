/*
 * Writes a fixed JSON reply to the held writer, always built with false rather than a
 * mode-dependent flag.
 */
package fleet.dock.impl

import fleet.util.serialization.defaultJson
import java.io.Writer

internal class PreUninstallationResponseWriter(private val writer: Writer) : () -> Unit {
  override fun invoke() {
    val response = HandleUrlNotImplementedResponse(false)
    writer.append(defaultJson.encodeToString(HandleUrlNotImplementedResponse.serializer(), response))
  }
}
