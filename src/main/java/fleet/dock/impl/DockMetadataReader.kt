/*
 * Reads the dock metadata JSON from the distribution's bootstrap directory inside a tracing span.
 * A read or decode failure is logged as a warning and replaced by metadata whose three fields are
 * null, so callers get a value instead of an exception.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.metadata.DockMetadata
import fleet.tracing.spannedScope
import fleet.util.async.catching
import fleet.util.logging.KLoggers
import fleet.util.serialization.defaultJson
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.decodeFromStream
import kotlin.io.path.inputStream
import kotlin.io.use

private val logger by lazy { KLoggers.logger<DockMetadata>() }

internal suspend fun FleetDistributionLayout.readDockMetadata(): DockMetadata = spannedScope("readDockMetadata") {
  catching {
    // The blocking read runs on the IO dispatcher, and runInterruptible lets cancellation
    // interrupt it.
    runInterruptible(Dispatchers.IO) {
      // use closes the stream even when decoding throws.
      dockMetadataFile.inputStream().use {
        defaultJson.decodeFromStream(DockMetadata.serializer(), it)
      }
    }
  }.onFailure { e ->
    logger.warn(e) { "failed to read dock metadata" }
  }.getOrNull() ?: DockMetadata(dockApplicationVersion = null, rhdeCounterHwId = null, rhdeCounterHwName = null)
}

private val FleetDistributionLayout.dockMetadataFile: Path
  get() = bootstrapDirectory().resolve("dockMetadata.json")
