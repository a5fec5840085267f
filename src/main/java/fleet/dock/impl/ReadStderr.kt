/*
 * Reads a process's whole standard output into one string on the IO dispatcher.
 */
package fleet.dock.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class ReadStderr(
  private val process: Process,
) : suspend (CoroutineScope) -> String {
  override suspend fun invoke(scope: CoroutineScope): String {
    // Cancelling the coroutine interrupts the thread doing the read.
    return runInterruptible(Dispatchers.IO) {
      process.errorStream.bufferedReader().readText()
    }
  }
}
