/*
 * Suspending function value that returns the CSRF token file's full text; runInterruptible keeps
 * the blocking read on the IO dispatcher, and cancelling the caller interrupts it.
 */
package fleet.dock.impl

import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class ReadCsrfTokenFile(
  val csrfTokenFile: Path?,
) : suspend (CoroutineScope) -> String {
  override suspend fun invoke(scope: CoroutineScope): String = runInterruptible(Dispatchers.IO) {
    // A null path throws NullPointerException here.
    csrfTokenFile!!.readText()
  }
}
