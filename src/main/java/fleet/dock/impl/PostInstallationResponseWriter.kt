/*
 * Writes the post-installation JSON reply, whose flag depends on whether the installation type is
 * optional or required.
 */
package fleet.dock.impl

import fleet.dock.connectors.PostInstallationType
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.runInterruptible
import java.io.Writer

internal class PostInstallationResponseWriter(private val runMode: RunMode) : suspend (Writer) -> Unit {
  override suspend fun invoke(writer: Writer) {
    runInterruptible {
      // The cast throws unless the run mode is PostInstallation, so this writer must only be used
      // in that mode.
      val type = (runMode as RunMode.PostInstallation).type
      val consentToShutdown = when (type) {
        // Optional maps to true and Required to false.
        PostInstallationType.Optional -> true
        PostInstallationType.Required -> false
      }
      val response = HandleUrlNotImplementedResponse(consentToShutdown)
      writer.append(defaultJson.encodeToString(HandleUrlNotImplementedResponse.serializer(), response))
    }
  }
}
