/*
 * Turns on the JVM's heap-dump-on-OutOfMemoryError flag at runtime through the HotSpot diagnostic
 * MXBean, then points HeapDumpPath at a newly created directory, all on the IO dispatcher.
 */
package fleet.dock.impl

import com.sun.management.HotSpotDiagnosticMXBean
import fleet.tracing.spannedScope
import fleet.util.logging.KLoggers
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun setupHeapDumpPath(path: Path) = spannedScope("setupHeapDumpPath") {
  val logger = KLoggers.logger {  }
  withContext(Dispatchers.IO) {
    try {
      val diagnostic: HotSpotDiagnosticMXBean = ManagementFactory.newPlatformMXBeanProxy(
        ManagementFactory.getPlatformMBeanServer(),
        "com.sun.management:type=HotSpotDiagnostic",
        HotSpotDiagnosticMXBean::class.java
      )
      // This flag is set first, so it stays on even if creating the directory fails.
      diagnostic.setVMOption("HeapDumpOnOutOfMemoryError", "true")
      logger.info { "Setting heap dump path to $path" }
      // createDirectories also succeeds when the directory already exists.
      val heapDumpDirectory = Files.createDirectories(path)
      diagnostic.setVMOption("HeapDumpPath", "$heapDumpDirectory")
    } catch (e: Throwable) {
      // Any error from these steps is logged, not rethrown.
      logger.error(e) { "Failed to set HeapDumpPath" }
    }
  }
}
