/*
 * Exposes codeCacheParams to the dock by passing the machine id and dock version straight through.
 */
package fleet.dock.impl

import fleet.codecache.codeCacheParams
import kotlinx.coroutines.Deferred

internal suspend fun dockCodeCacheParams(machineId: Deferred<String?>, dockVersion: String): Map<String, String> {
  return codeCacheParams(machineId, dockVersion)
}
