/*
 * Decodes a JSON string into a PerformRequest with the shared defaultJson format, as a suspend
 * function whose scope argument goes unused.
 */
package fleet.dock.impl

import fleet.dock.connectors.PerformRequest
import fleet.util.serialization.defaultJson

import kotlinx.coroutines.CoroutineScope

/** Decodes a [PerformRequest] from the given JSON body. */
class DecodePerformRequest(private val json: String) :
  suspend (CoroutineScope) -> PerformRequest {

  override suspend fun invoke(scope: CoroutineScope): PerformRequest {
    return defaultJson.decodeFromString<PerformRequest>(json)
  }
}
