/*
 * Tests the dock's ship endpoints over HTTP. PER_CLASS makes JUnit build one instance, so one dock
 * process serves every test and is closed after all of them. Each test therefore uses ship ids and
 * descriptor versions of its own. Two tests start their own docks where a restart or a clean home
 * matters. The logging test runs no process and hands fake ships to the logback setup in this JVM.
 */
package fleet.dock

import com.sun.net.httpserver.HttpServer
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.ShipType
import fleet.dock.api.ShipVersion
import fleet.dock.impl.FleetDockLogbackConfigurator
import fleet.dock.impl.withLogging
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.slf4j.MDC
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.readText

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShipsTest {
  /**
   * Started along with the test instance; construction blocks until the API listens.
   */
  private val dock = DockProcess(Files.createTempDirectory("ships")).also { it.awaitListening() }
  private val defaultDescriptor = Path.of("stubs/install/bootstrap/ship.json").readText()

  @AfterAll
  fun stop() = dock.close()

  /**
   * meta is spliced into the JSON as it stands, and module becomes the only entry of the ship
   * layer.
   */
  private fun descriptor(version: String = "1.0", meta: String = "\"dockApiVersion\": \"1\"",
                         module: String = "https://code-cache.dock.invalid/ship/dock-ship.jar") =
    """{"name": "dock-ship", "version": {"version": "$version"}, "meta": {$meta}, "layers": {"ship": ["$module"]}}"""

  /**
   * params is sent as a JSON string, not an object: JsonPrimitive quotes and escapes it, so the
   * ship's parameters arrive as one string value.
   */
  private fun DockProcess.launch(id: String, params: String = "{}", descriptor: String = defaultDescriptor) =
    post("ships/launch", """{"shipId": "$id", "shipType": "local", "shipParams": ${JsonPrimitive(params)}, "descriptor": $descriptor}""")

  private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject
  /**
   * getValue throws if the field is missing, so an absent field fails the test.
   */
  private fun JsonObject.text(name: String) = getValue(name).jsonPrimitive.content

  @Test
  fun `the default descriptor is the installation's`() {
    // Compared as parsed JSON, so spacing and key order do not matter.
    assertEquals(Json.parseToJsonElement(defaultDescriptor), Json.parseToJsonElement(dock.get("shipDescriptor").body()))
  }

  @Test
  fun `ships launch once per id, a malformed request is refused, an incompatible or expired descriptor fails and leaves no ship`() {
    dock.launch("l1", """{"name": "First"}""").let { assertEquals(200 to "First", it.statusCode() to json(it.body()).text("name")) }
    // Without a name, the ship is named after the last segment of its path.
    dock.launch("l2", """{"paths": ["/p/second"]}""").let { assertEquals(200 to "second", it.statusCode() to json(it.body()).text("name")) }
    // A second launch under a used id answers 409 with the first ship's name, not the new one.
    dock.launch("l1", """{"name": "Again"}""").let { assertEquals(409 to "First", it.statusCode() to json(it.body()).text("name")) }
    // The body is cut off mid-string, so it is not valid JSON.
    assertEquals(400, dock.post("ships/launch", """{"shipId": "l3"""").statusCode())
    for ((meta, error) in listOf("\"dockApiVersion\": \"2\"" to "Incompatible ship version. Current: 1. Required: 2",
                                 "\"dockApiVersion\": \"1\", \"expires\": \"2020-01-31\"" to "Couldn't run expired ship descriptor")) {
      val response = dock.launch("bad", descriptor = descriptor(meta = meta))
      assertEquals(500 to error, response.statusCode() to json(response.body()).text("message"))
      // A failed launch must leave no ship under its id.
      assertEquals(404, dock.get("ships/bad").statusCode())
    }
    assertEquals(200, dock.post("ships/l1/focus").statusCode())
  }

  @Test
  fun `a module in neither cache is downloaded with the code cache parameters`() {
    val queries = CopyOnWriteArrayList<String>()
    val jar = Path.of("stubs/install/code-cache/dock-ship.jar").readBytes()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/fetched-ship.jar") { exchange ->
        queries += exchange.requestURI.query.orEmpty()
        exchange.sendResponseHeaders(200, jar.size.toLong())
        exchange.responseBody.use { it.write(jar) }
      }
      start()
    }
    try {
      val module = "http://127.0.0.1:${server.address.port}/fetched-ship.jar"
      // No other test uses the version fetched, so the module is in no cache yet.
      assertEquals(200, dock.launch("fetched", """{"name": "Fetched"}""", descriptor(version = "fetched", module = module)).statusCode())
      assertTrue(dock.caches.resolve("downloaded-code-cache/fetched-ship.jar").exists())
      // single() requires exactly one download request, and its query must carry both parameters.
      assertTrue(queries.single().contains("dockVersion=") && queries.single().contains("machineId="), queries.toString())
      // The answer comes from the downloaded ship code, so it shows that the jar was loaded.
      assertEquals("Focused Fetched", dock.post("ships/fetched/focus").body())
    }
    finally {
      server.stop(0)
    }
  }

  @Test
  fun `the ships list gives id, type, params and state`() {
    dock.launch("list1", """{"name": "One"}""")
    dock.launch("list2", """{"name": "Two"}""")
    // The shared dock also holds other tests' ships, so only these two ids are checked.
    val ships = json(dock.get("ships").body())
    for ((id, name) in listOf("list1" to "One", "list2" to "Two")) {
      val ship = ships.getValue(id).jsonObject
      // params comes back as the exact string that was sent, spacing included.
      assertEquals(listOf(id, "local", """{"name": "$name"}""", name),
                   listOf(ship.text("id"), ship.text("type"), ship.text("params"), ship.getValue("state").jsonObject.text("name")))
    }
  }

  @Test
  fun `one ship gives its state and descriptor, an unknown one 404`() {
    dock.launch("one", """{"name": "Single"}""")
    assertEquals("Single", json(dock.get("ships/one").body()).text("name"))
    assertEquals(Json.parseToJsonElement(defaultDescriptor), Json.parseToJsonElement(dock.get("ships/one/descriptor").body()))
    assertEquals(listOf(404, 404), listOf(dock.get("ships/none").statusCode(), dock.get("ships/none/descriptor").statusCode()))
  }

  @Test
  fun `commands reach the ship, a failing one answers 500 with its reason, a malformed body 400`() {
    dock.launch("cmd", """{"name": "Cmd"}""")
    fun answer(command: String, body: String? = null) = dock.post("ships/cmd/$command", body).let { it.statusCode() to it.body() }
    assertEquals(200 to "Focused Cmd", answer("focus"))
    // Bodies are JSON: the notification is a quoted string and openFiles takes an array, so the
    // bare hello below is refused.
    assertEquals(200 to "Shown notification in Cmd: hello", answer("showNotification", "\"hello\""))
    assertEquals(200 to "Opened /a, /b in Cmd", answer("openFiles", """["/a", "/b"]"""))
    assertEquals(200 to "Focused Cmd", answer("perform", """{"command": "focus"}"""))
    // The unknown command is passed to the ship, and the ship's failure reason ends up in the 500
    // body.
    assertEquals(500 to "Failed to perform action in ship cmd with reason: Ship Cmd does not know the command 'jump'",
                 answer("perform", """{"command": "jump", "params": {"x": "1"}}"""))
    for ((command, body) in listOf("showNotification" to "hello", "openFiles" to "{", "perform" to "{\"command\":")) {
      assertEquals(400, answer(command, body).first, command)
    }
  }

  @Test
  fun `a shut down ship leaves the list and its launcher ends with the last ship that uses it`() {
    val descriptor = descriptor(version = "shared")
    // Counts how often the shared dock's log shows ship code being loaded for version shared,
    // which only this test launches.
    fun launchers() = Regex("Loading ship code for version shared ").findAll(dock.log).count()
    fun shutdown(id: String) {
      assertEquals(200, dock.post("ships/$id/shutdown").statusCode())
      // The shutdown is not finished when the post returns, so this polls until the ship is gone.
      eventually { dock.get("ships/$id").statusCode() == 404 }
    }
    dock.launch("s1", descriptor = descriptor)
    dock.launch("s2", descriptor = descriptor)
    // Two ships with the same descriptor share one launcher.
    assertEquals(1, launchers())
    shutdown("s1")
    assertTrue("s1" !in json(dock.get("ships").body()))
    dock.launch("s3", descriptor = descriptor)
    // s3 starts while s2 still holds the launcher, so it loads no new code.
    assertEquals(1, launchers())
    shutdown("s2")
    shutdown("s3")
    dock.launch("s4", descriptor = descriptor)
    // With s2 and s3 gone the launcher has ended, so s4 loads the code again.
    assertEquals(2, launchers())
    assertEquals(404, dock.post("ships/none/shutdown").statusCode())
  }

  @Test
  fun `persistent ships are stored shortly after they change and read back at the next start`() {
    // Uses a home of its own, so the second dock reads only what the first one stored.
    val home = Files.createTempDirectory("recent")
    val stored = home.resolve("config/localStorage/recent_ships.2.json")
    fun storedIds() = if (stored.exists()) json(stored.readText()).getValue("ships").jsonObject.keys else emptySet()
    DockProcess(home).use { first ->
      first.awaitListening()
      first.launch("kept")
      // Launched with persistent false, so it must never reach the store.
      first.launch("passing", """{"persistent": false}""")
      eventually { "kept" in storedIds() }
      // Once kept is stored, passing must not be stored with it.
      assertEquals(setOf("kept"), storedIds())
    }
    DockProcess(home).use { second ->
      second.awaitListening()
      second.launch("later")
      eventually { "later" in storedIds() }
      // The second dock keeps the entry read from the first run when it stores its new ship.
      assertEquals(setOf("kept", "later"), storedIds())
    }
  }

  @Test
  fun `an error logged for a workspace reaches that workspace's ships as a notification`() {
    // Records every command it is asked to perform and reports its workspace in its state; perform
    // answers with an already completed null.
    class RecordingShip(workspace: String) : Ship {
      val calls = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
      override val state = MutableStateFlow(ShipState(mapOf("workspaceId" to workspace)))
      override fun perform(command: String, params: Map<String, String>) = CompletableDeferred<String?>(null).also { calls += command to params }
    }
    val ships = listOf(RecordingShip("w1"), RecordingShip("w2"))
    val scope = object : ShipScope {
      override val ships = MutableStateFlow(ships.withIndex().associate { (i, ship) ->
        val handle = object : ShipHandle {
          override suspend fun await() = ship
          override fun shipIfCompleted() = ship
          override fun shutdown() = Unit
          override suspend fun join() = Unit
          override val progressState get() = TODO()
        }
        ShipId("$i") to RunningShipInfo(handle, ShipType("local"), ShipParams("{}"), ShipDescriptor("dock-ship", ShipVersion("1"), layers = emptyMap()), emptyMap())
      })
      override fun launchShip(descriptor: ShipDescriptor, shipType: ShipType, shipParams: ShipParams, transientShipParams: Map<String, Any>, shipId: ShipId) = TODO()
    }
    val home = Files.createTempDirectory("logging")
    withLogging(home, home, "dock") { logger ->
      FleetDockLogbackConfigurator.shipScope.set(scope)
      // An error with no workspace in the MDC notifies no ship.
      logger.error(RuntimeException("no workspace")) { "outside" }
      MDC.put("workspaceUID", "w1")
      // A warning, even with w1 in the MDC, notifies no ship.
      logger.warn(RuntimeException("only a warning")) { "warned" }
      logger.error(RuntimeException("boom")) { "failed in w1" }
      // Removed so the workspace does not stick to later log calls on this thread.
      MDC.remove("workspaceUID")
    }
    // The notification arrives asynchronously, so this polls for it.
    eventually { ships[0].calls.isNotEmpty() }
    // single() requires that w1's ship got exactly one call, the one from the w1 error.
    val (command, params) = ships[0].calls.single()
    // The error parameter is JSON holding the log message and the throwable's message.
    val error = json(params.getValue("error"))
    assertEquals(listOf("showNotification", "failed in w1", "boom"),
                 listOf(command, error.text("message"), error.getValue("throwable").jsonObject.text("message")))
    // w2's ship must receive nothing.
    assertEquals(0, ships[1].calls.size)
  }
}
