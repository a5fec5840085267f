package fleet.dock.impl

import fleet.util.ThrowableHolder
import fleet.util.serialization.defaultJson
import kotlinx.serialization.encodeToString

internal class WithHttpApiWithHttpApiEngineClosure1x1x4x2x5x1(
  private val t: Throwable,
) : suspend () -> String {
  /**
   * Wraps the throwable in ThrowableHolder so it can be serialized as JSON.
   */
  override suspend fun invoke(): String {
    return defaultJson.encodeToString(ThrowableHolder(t))
  }
}
