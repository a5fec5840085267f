/*
 * Tries for an exclusive lock on a file and runs a suspending body with Success while holding it,
 * or with Locked otherwise, deleting the file after a locked run.
 */
package fleet.dock.impl

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createParentDirectories
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

@OptIn(ExperimentalPathApi::class)
internal suspend fun <T> withFileLock(filePath: Path, body: suspend CoroutineScope.(LockingResult) -> T?): T? {
  return runInterruptible(Dispatchers.IO) {
    FileChannel.open(
      filePath.createParentDirectories(),
      StandardOpenOption.CREATE,
      StandardOpenOption.WRITE,
    )
  }.use { channel ->
    runInterruptible(Dispatchers.IO) {
      // Returns null instead of waiting when another process already holds the lock, which sends
      // control to the Locked branch.
      channel.tryLock()
    }?.use {
      try {
        coroutineScope { body(LockingResult.Success) }
      }
      finally {
        // The file is deleted while the lock is still held, before use releases it.
        Files.deleteIfExists(filePath)
      }
    }
    // No lock acquired, or the locked body produced no result
    ?: coroutineScope { body(LockingResult.Locked) }
  }
}
