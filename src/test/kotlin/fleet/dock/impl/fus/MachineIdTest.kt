/*
 * Checks that the machine id is created once under the configured config directory and read back
 * unchanged afterwards, including through the coroutine context.
 */
package fleet.dock.impl.fus

import fleet.dock.connectors.machineId
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.readText

class MachineIdTest {
  @Test
  fun `the machine id is generated and stored once, then the same at every start and in the context`(@TempDir config: Path) {
    // This points the config path at the temporary directory, and the finally block clears the
    // property so that other tests in the same JVM do not inherit it.
    System.setProperty("fleet.config.path", config.toString())
    try {
      val id = loadMachineId()
      assertEquals(id, config.resolve("device-id/MarketplaceDownloads").readText())
      assertEquals(id, loadMachineId())
      runBlocking {
        // withMachineId hands its body the same Deferred that it puts into the context under
        // machineId.
        withMachineId { deferred ->
          assertSame(deferred, currentCoroutineContext()[machineId]!!.value)
          assertEquals(id, deferred.await())
        }
      }
    }
    finally {
      System.clearProperty("fleet.config.path")
    }
  }
}
