/*
 * Resolves module coordinates to local files. It reuses a file already present in any cache
 * directory and otherwise downloads into a writable one. A download is written to a temporary file
 * beside its target and then moved into place, so a cached name only ever shows a complete file.
 */
package fleet.codecache

import fleet.bundles.CoordinatesResolution
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.jvm.javaio.copyTo
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.exists
import kotlin.io.path.outputStream

data class CodeCachePath(val path: Path, val writable: Boolean)

/**
 * Finds modules by their coordinates, a URL whose last segment is the module's file name: first in
 * [paths] in their order, then by downloading it with the parameters of [codeCacheFn] into the
 * first writable one.
 */
class CodeCache(
  private val httpClientFn: suspend () -> HttpClient,
  private val paths: List<CodeCachePath>,
  private val codeCacheFn: suspend () -> Map<String, String>,
) : CoordinatesResolution {
  override suspend fun resolve(coordinates: String): Path {
    val fileName = coordinates.substringBefore('?').substringAfterLast('/')
    // Empty, "." and ".." are refused, since resolving them against a cache directory would name
    // that directory or its parent instead of a file.
    require(fileName.isNotEmpty() && fileName != "." && fileName != "..") { "no file name in coordinates '$coordinates'" }
    // A hit in any listed directory wins, writable or not, and nothing is downloaded.
    paths.map { it.path.resolve(fileName) }.firstOrNull { it.exists() }?.let { return it }
    val target = requireNotNull(paths.firstOrNull { it.writable }) { "no writable code cache for '$coordinates'" }.path.resolve(fileName)
    val params = codeCacheFn()
    httpClientFn().use { client ->
      client.prepareGet(coordinates) {
        // A non-success status makes the request throw before anything is written.
        expectSuccess = true
        params.forEach { (name, value) -> parameter(name, value) }
      }.execute { response ->
        withContext(Dispatchers.IO) {
          Files.createDirectories(target.parent)
          // The temporary file sits in the target's own directory so the atomic move below stays
          // within one file system.
          val partial = Files.createTempFile(target.parent, fileName, ".part")
          try {
            partial.outputStream().use { response.bodyAsChannel().copyTo(it) }
            Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
          }
          finally {
            // After a successful move this finds nothing; after a failed copy it removes the
            // partial download.
            Files.deleteIfExists(partial)
          }
        }
      }
    }
    return target
  }
}

/**
 * The parameters that a download from the code cache carries.
 */
suspend fun codeCacheParams(machineId: Deferred<String?>, dockVersion: String): Map<String, String> =
  buildMap {
    put("dockVersion", dockVersion)
    // Suspends until the id is known; a null id leaves the entry out.
    machineId.await()?.let { put("machineId", it) }
  }
