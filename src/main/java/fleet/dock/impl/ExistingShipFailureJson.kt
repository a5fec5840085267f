/*
 * Defers encoding a throwable, wrapped in ThrowableHolder, into a JSON string until the function
 * is invoked.
 */
package fleet.dock.impl

import fleet.util.ThrowableHolder
import fleet.util.serialization.defaultJson
import kotlinx.serialization.encodeToString

internal class ExistingShipFailureJson(
  private val t: Throwable,
) : suspend () -> String {
  override suspend fun invoke(): String {
    return defaultJson.encodeToString(ThrowableHolder(t))
  }
}
