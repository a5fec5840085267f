/*
 * Checks how the dock gets the user's shell environment and proxy settings by running the
 * installation's bin/printenv helper. Whatever the helper reports reaches the coroutine context. A
 * helper that is absent, fails, prints unreadable output or runs too long leaves the JVM's own
 * environment and no proxy settings.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.getProxySettings
import fleet.dock.connectors.shellEnvironment
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.seconds

class ShellEnvironmentTest {
  private fun installation(root: Path, printenv: String?): FleetDistributionLayout {
    val bin = root.resolve("bin").createDirectories()
    // A null body leaves bin without a helper, and any other body becomes an sh script marked
    // executable.
    printenv?.let { bin.resolve("printenv").apply { writeText("#!/bin/sh\n$it\n") }.toFile().setExecutable(true) }
    return FleetDistributionLayout(root)
  }

  /**
   * The environment and proxy settings that [withShellEnvironment] puts into the context.
   */
  private fun contextOf(layout: FleetDistributionLayout): Pair<Map<String, String>, Map<String, String>> = runBlocking {
    // The values are captured from inside the body, and the !! below fails the test if the body
    // never ran.
    var seen: Pair<Map<String, String>, Map<String, String>>? = null
    withShellEnvironment(layout) { _, _, _ ->
      val context = currentCoroutineContext()
      seen = context[shellEnvironment]!!.value.await() to context[getProxySettings()]!!.value.await()
    }
    seen!!
  }

  @Test
  fun `a variable and a proxy that only the helper's shell has reach the context`(@TempDir root: Path) {
    // Runs the installation's stand-in helper with a variable that this JVM does not have.
    val helper = Path.of("stubs/install/bin/printenv").toAbsolutePath()
    // The script sets two variables in front of the real helper and runs it with exec, passing its
    // arguments through, so only the helper's process has them.
    val (environment, proxy) = contextOf(installation(root, "ONLY_IN_SHELL=yes https_proxy=http://127.0.0.1:9 exec $helper \"$@\""))
    assertEquals("yes", environment["ONLY_IN_SHELL"])
    assertEquals("http://127.0.0.1:9", proxy["https_proxy"])
  }

  @Test
  fun `a missing, failing or garbling helper falls back to the JVM environment, and so does one that times out`(@TempDir root: Path) {
    val fallback = System.getenv() to emptyMap<String, String>()
    assertEquals(fallback, contextOf(installation(root.resolve("missing"), null)))
    // Output that looks like valid JSON, followed by exit status 3, still falls back, so the exit
    // status counts as well as the output.
    assertEquals(fallback, contextOf(installation(root.resolve("failing"), "echo '{\"env\":{}}'; exit 3")))
    assertEquals(fallback, contextOf(installation(root.resolve("garbling"), "echo 'PATH=/bin'")))
    val slow = installation(root.resolve("slow"), "exec sleep 30").printenvFile()
    val started = System.nanoTime()
    // With a 1 s limit the 30 s sleep is cut short, and the JVM environment comes back with null
    // proxy settings; the 10 s bound on elapsed time shows that the helper was not waited out.
    assertEquals(ShellEnv(System.getenv(), null), runBlocking { loadShellEnvironment(slow, 1.seconds) })
    assertEquals(true, System.nanoTime() - started < 10.seconds.inWholeNanoseconds)
  }
}
