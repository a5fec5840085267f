/*
 * Decodes the JSON string array given at construction into a list of strings each time it is
 * invoked.
 */
package fleet.dock.impl

import fleet.util.serialization.defaultJson
import kotlinx.coroutines.CoroutineScope

class DecodeOpenFilesPaths(
  private val json: String,
) : suspend (CoroutineScope) -> List<String> {
  override suspend fun invoke(scope: CoroutineScope): List<String> {
    return defaultJson.decodeFromString<List<String>>(json)
  }
}
