/*
 * Starts the dock as a separate process through DockProcess against a fresh temporary home and
 * checks what it leaves behind: files in its caches and logs, the host identity kept under the
 * home's config, its answers to HTTP requests, and how a second start deals with a dock that is
 * already running. Each second process is launched only after the first reports that it listens,
 * because the second start's outcome depends on finding the running one. Post-installation and
 * pre-uninstallation runs use an installation whose environment helper sleeps, which keeps them
 * alive long enough to be observed.
 */
package fleet.dock

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText

class StartTest {
  @TempDir
  lateinit var home: Path

  /**
   * The host identity is version 1 of the local-storage key host_identity, which the storage lays
   * out as name.version.json under config/localStorage.
   */
  private val identity get() = home.resolve("config/localStorage/host_identity.1.json")

  /**
   * An installation whose shell-environment helper takes [seconds] to answer, which holds a
   * post-installation run in its setup.
   */
  private fun slowInstallation(seconds: Int): Path {
    val installation = home.resolve("installation")
    // The tree at stubs/install, resolved against the test's working directory, gives the dock a
    // complete installation, and only its helper is replaced below.
    Path.of("stubs/install").toFile().copyRecursively(installation.toFile())
    installation.resolve("bin/printenv").apply {
      // For seconds = 20 the helper answers only after 20 s, with an empty environment and a null
      // proxy, so a run that waits for it stays alive for the whole test.
      writeText("#!/bin/sh\nsleep $seconds\necho '{\"env\":{},\"proxy\":null}'\n")
      // The mode rwxr-xr-x is set explicitly so that the script runs whatever mode the copy left
      // on the file.
      Files.setPosixFilePermissions(this, PosixFilePermissions.fromString("rwxr-xr-x"))
    }
    return installation
  }

  @Test
  fun `the dock serves, keeps its identity and quits with 0 leaving no address or token`() {
    val first = DockProcess(home).use { dock ->
      dock.awaitListening()
      listOf("dock.address", "dock.csrftoken", "dock.lock").forEach { assertTrue(dock.caches.resolve(it).exists(), it) }
      assertTrue(dock.logs.resolve("dock.log").exists())
      // This is polled because the identity file may be written after the dock starts listening.
      eventually { identity.exists() }
      assertEquals(0, dock.quit())
      // After a clean quit the address and token files are gone, while only their presence was
      // required before quitting.
      listOf("dock.address", "dock.csrftoken").forEach { assertFalse(dock.caches.resolve(it).exists(), it) }
      // The identity text is the result of the use block and is kept as first for comparison with
      // later starts.
      identity.readText()
    }
    assertTrue(first.contains("hostId"))
    DockProcess(home).use { dock ->
      dock.awaitListening()
      // A second start over the same home reuses the stored identity unchanged.
      assertEquals(first, identity.readText())
      dock.quit()
    }
    // Corrupting the file makes the next start fail to parse it, log that failure and write a new
    // identity, which must differ from the first one.
    identity.writeText("{not json")
    DockProcess(home).use { dock ->
      dock.awaitListening()
      // This is polled until the dock replaces the corrupt text.
      eventually { identity.readText() != "{not json" }
      assertTrue(dock.log.contains("could not parse HostIdentity"))
      assertNotEquals(first, identity.readText())
    }
  }

  @Test
  fun `requests with an Origin header or without the right token are refused`() {
    DockProcess(home).use { dock ->
      dock.awaitListening()
      // dock.get carries the valid token, and the same route answers 403 once the token is missing
      // or wrong or is joined by an Origin header.
      assertEquals(200, dock.get("ships").statusCode())
      // An Origin header is enough for a refusal, even alongside the correct token.
      assertEquals(403, dock.request("GET", "ships", headers = mapOf("X-CSRF-Token" to dock.token, "Origin" to "http://localhost")).statusCode())
      assertEquals(403, dock.request("GET", "ships", headers = emptyMap()).statusCode())
      assertEquals(403, dock.request("POST", "quit", headers = mapOf("X-CSRF-Token" to "wrong")).statusCode())
      // The refused quit request leaves the process running.
      assertTrue(dock.process.isAlive)
    }
  }

  @Test
  fun `a second start hands its paths to the running dock and exits 0`() {
    DockProcess(home).use { dock ->
      dock.awaitListening()
      // The second start runs from home/config, so "project" resolves to home/config/project and
      // "../other" to home/other, while the 0 after --dockPort is taken as the flag's value and
      // not as a path.
      val second = DockProcess(home, listOf("project", "--dockPort", "0", "../other"), workingDirectory = home.resolve("config").also { Files.createDirectories(it) })
      // The second start exits 0 after handing over its paths, and its output becomes the failure
      // message.
      assertEquals(0, second.awaitExit(), second.out)
      // This is polled because the running dock opens the handed-over paths asynchronously.
      eventually { dock.get("ships").body().contains("${home.resolve("config/project")}") }
      assertTrue(dock.get("ships").body().contains("${home.resolve("other")}"))
    }
  }

  @Test
  fun `a second start takes the place of a post-installation that consents, and gives up on one that does not`() {
    // A required post-installation whose helper sleeps 20 s stays alive and keeps its place.
    DockProcess(home, listOf("post-installation"), slowInstallation(20)).use { required ->
      required.awaitListening()
      // An optional post-installation started in the meantime exits 1 and logs that it will
      // terminate.
      DockProcess(home, listOf("post-installation-optional")).use { again ->
        assertEquals(1, again.awaitExit())
        assertTrue(again.log.contains("this post-installation attempt will terminate"))
      }
      // A default start also exits 1 while the required run lives, and the required run carries
      // on.
      val second = DockProcess(home)
      assertEquals(1, second.awaitExit(), second.out)
      assertTrue(required.process.isAlive)
    }
    // This reuses the installation left by slowInstallation(20), so the optional run also waits on
    // the slow helper.
    DockProcess(home, listOf("post-installation-optional"), home.resolve("installation")).use { optional ->
      optional.awaitListening()
      DockProcess(home).use { second ->
        assertEquals(0, optional.awaitExit())
        second.awaitListening()
        assertTrue(second.process.isAlive)
      }
    }
  }

  @Test
  fun `a run that does not finish on exit leaves a thread dump, and heap dumps go to the caches`() {
    DockProcess(home, listOf("pre-uninstallation"), slowInstallation(20)).use { dock ->
      dock.awaitListening()
      // jcmd from the running JVM's own java.home lists the dock's VM flags, with stderr merged
      // into the text that serves as the failure message.
      val jcmd = ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "jcmd").toString(), "${dock.process.pid()}", "VM.flags", "-all")
        .redirectErrorStream(true).start()
      val flags = jcmd.inputStream.bufferedReader().readText()
      // Regex.escape keeps characters of the path, such as dots, from being read as regex syntax.
      assertTrue(flags.contains(Regex("HeapDumpPath\\s+= ${Regex.escape(dock.caches.resolve("heapDumps").toString())}")), flags)
      // destroy ends the process while the pre-uninstallation run still waits on its helper, and
      // the shutdown must then write exactly one thread dump into the logs, one that includes the
      // main thread.
      dock.process.destroy()
      dock.awaitExit()
      assertTrue(dock.logs.listDirectoryEntries("shutdown-thread-dump-*").single().readText().contains("\"main\""))
    }
  }
}
