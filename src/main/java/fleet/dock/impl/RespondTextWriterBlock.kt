package fleet.dock.impl

import java.io.Writer
import kotlinx.coroutines.runInterruptible

/**
 * Writes the response body inside runInterruptible, so a thread blocked in a write
 * is interrupted when the coroutine is cancelled.
 */
internal suspend fun Writer.respondTextWriterBlock() {
    // Only flushes; nothing is written here.
    runInterruptible {
        flush()
    }
}
