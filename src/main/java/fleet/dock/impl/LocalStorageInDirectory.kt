/*
 * Builds a file-backed LocalStorage under a directory inside tracing spans; the suspending form
 * installs it as a coroutine context element and runs the body under it.
 */
package fleet.dock.impl

import fleet.dock.api.LocalStorage
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.tracing.span
import fleet.tracing.spannedScope
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal object LocalStorageInDirectory {
  /**
   * Shared with PathLocalStorage, which logs its read and write failures here.
   */
  val logger: KLogger = KLoggers.logger(LocalStorage::class)
}

suspend fun LocalStorage.Companion.inDirectory(path: Path, body: suspend CoroutineScope.() -> Unit) {
  spannedScope("withLocalStorage") {
    val localStorage = inDirectory(path)
    // withContext needs the storage as a CoroutineContext element, so body can find it in its
    // context.
    withContext(localStorage, body)
  }
}

fun LocalStorage.Companion.inDirectory(path: Path): LocalStorage {
  return span("LocalStorage.inDirectory") {
    PathLocalStorage(path)
  }
}
