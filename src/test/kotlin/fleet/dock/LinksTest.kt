/*
 * End-to-end tests of the dock's handleFleetUrl endpoint, each run against fresh dock processes in
 * a temp home. An open link starts a ship for its paths, and a remote link waits on a local lobby
 * server. Rejected links and a bad Content-Type start nothing. The installation modes answer 501,
 * while the class list mode never listens.
 */
package fleet.dock

import com.sun.net.httpserver.HttpServer
import fleet.dock.impl.openLink
import fleet.dock.impl.urlEncode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyToRecursively
import kotlin.io.path.exists
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText

class LinksTest {
  @TempDir
  lateinit var home: Path

  // Outside configuration is fetched from a local port that nothing serves.
  private fun dock(name: String, vararg args: String, installation: Path = Path.of("stubs/install").toAbsolutePath()) =
    DockProcess(home.resolve(name), args.toList(), installation, mapOf("fleet.config.origin" to "http://127.0.0.1:1"))

  private fun listening() = dock("home").apply { awaitListening() }

  private fun DockProcess.ships(): JsonObject = Json.parseToJsonElement(get("ships").body()).jsonObject

  // Null while the ship starts.
  private fun JsonElement.state() = jsonObject["state"] as? JsonObject

  @Test
  fun `an open link opens a ship for its paths`() = listening().use { dock ->
    val paths = listOf(home.resolve("a").toString(), home.resolve("b c+ü").toString())
    assertEquals(200, dock.post("handleFleetUrl", openLink(paths)).statusCode())
    eventually {
      // Passes only when there is exactly one ship and its directories equal the paths, in order.
      dock.ships().values.map { ship -> ship.state()?.get("directories")?.jsonArray?.map { it.jsonPrimitive.content } } == listOf(paths)
    }
  }

  @Test
  fun `a remote link connects through the lobby once it answers`() = listening().use { dock ->
    val descriptor = dock.get("shipDescriptor").body()
    // The lobby's handler runs on the server's threads, hence a thread-safe list.
    val queries = CopyOnWriteArrayList<String>()
    val lobby = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/shipDescriptor") { exchange ->
        queries.add(exchange.requestURI.query)
        // The first two queries get 503 with no body, and later ones get the dock's own
        // descriptor, so reaching a ship takes a third query.
        val (status, body) = if (queries.size <= 2) 503 to ByteArray(0) else 200 to descriptor.toByteArray()
        // A length of -1 tells HttpExchange that no body follows.
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }
    try {
      val link = "dock://remote?lobby=${urlEncode("http://127.0.0.1:${lobby.address.port}")}&session=thumb&workspace=ws-1"
      assertEquals(200, dock.post("handleFleetUrl", link).statusCode())
      // Checked as soon as the post returns, so the dock must have made all three queries before
      // it answered.
      assertEquals(listOf("session=thumb", "session=thumb", "session=thumb"), queries)
      eventually {
        dock.ships().values.map { it.jsonObject["type"]?.jsonPrimitive?.content to it.state()?.get("workspaceId")?.jsonPrimitive?.content } ==
          listOf("ConnectToRemoteWorkspace" to "ws-1")
      }
    }
    finally {
      lobby.stop(0)
    }
  }

  @Test
  fun `links the handler does not accept and a malformed Content-Type start no ship`() = listening().use { dock ->
    for (link in listOf("dock://frobnicate?path=%2Ftmp", "file://open?path=%2Ftmp", "dock://remote?lobby=x&workspace=w", "")) {
      assertTrue(dock.post("handleFleetUrl", link).statusCode() >= 400, link)
    }
    // Passing headers drops the default token header, so the token is sent along with the
    // malformed Content-Type.
    val malformed = dock.request("POST", "handleFleetUrl", openLink(listOf("/tmp")),
                                 mapOf("X-CSRF-Token" to dock.token, "Content-Type" to "///"))
    assertEquals(400, malformed.statusCode())
    // Leaves time for a ship started by mistake to show up before the ship map is checked to be
    // empty.
    Thread.sleep(1000)
    assertEquals(JsonObject(emptyMap()), dock.ships())
  }

  @OptIn(ExperimentalPathApi::class)
  @Test
  fun `installation runs answer links with 501 and the class list run serves no HTTP`() {
    // The shell environment comes late, so that the runs stay up long enough to be asked.
    val installation = home.resolve("install")
    Path.of("stubs/install").copyToRecursively(installation, followLinks = false)
    // The replacement script sleeps 8 seconds and then prints an empty environment with no proxy;
    // it must be executable for the dock to run it.
    installation.resolve("bin/printenv").apply {
      writeText("#!/bin/sh\nsleep 8\necho '{\"env\":{},\"proxy\":null}'\n")
      setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-xr-x"))
    }
    val expected = mapOf("post-installation-optional" to """{"consentToShutdown":true}""",
                         "post-installation" to """{"consentToShutdown":false}""",
                         "pre-uninstallation" to """{"consentToShutdown":false}""")
    // Each mode is both the dock's home name and its only argument, and all four docks start
    // together.
    val docks = (expected.keys + "generate-app-cds-class-list").associateWith { dock(it, it, installation = installation) }
    try {
      for ((mode, body) in expected) {
        val response = docks[mode]!!.apply { awaitListening() }.post("handleFleetUrl", openLink(listOf("/tmp")))
        assertEquals(501 to body, response.statusCode() to response.body(), mode)
        assertEquals("application/json", response.headers().firstValue("Content-Type").get(), mode)
      }
      // Every run, the class list one included, must end by itself with exit code 0.
      docks.forEach { (mode, dock) -> assertEquals(0, dock.awaitExit(), mode) }
      val classList = docks["generate-app-cds-class-list"]!!
      assertFalse("listening" in classList.out, classList.out)
      // The class list run must leave neither an address file nor a lock file in its caches.
      assertFalse(classList.caches.resolve("dock.address").exists() || classList.caches.resolve("dock.lock").exists())
    }
    finally {
      docks.values.forEach { it.close() }
    }
  }
}
