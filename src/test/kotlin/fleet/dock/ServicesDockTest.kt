/*
 * Checks that a dock pointed at a local config origin records its usage events. These are an
 * id-map entry salted with a value the dock fetches, and an opened and a closed event around a
 * quit. serve answers requests on a local port from a function that maps a path to a body.
 */
package fleet.dock

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.exists
import kotlin.io.path.readText

/**
 * Serves on 127.0.0.1 the body that [files] gives for a path, and 404 where it gives none.
 */
fun serve(files: (path: String) -> String?): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
  createContext("/") { exchange ->
    val body = files(exchange.requestURI.path)?.toByteArray()
    // A missing body sends 404 with length -1, meaning no body; a found body is sent with its
    // exact length.
    exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
    body?.let { exchange.responseBody.write(it) }
    exchange.close()
  }
  start()
}

class ServicesDockTest {
  @Test
  fun `the started dock keeps its lifecycle events and the id-map report salted from the config that the region mapping points to`(@TempDir home: Path) {
    // The usage statistics config is served only where the region mapping, loaded from the origin, sends it.
    lateinit var origin: String
    // The test expects the dock to fetch each host's file as a path under the origin. It first
    // fetches the resource mapping, then DOCK.json under the host that the mapping names.
    val server = serve { path ->
      when (path) {
        "/config.example/config/ResourceMapping.json" -> "[{\"https://resources.config.example/fus/config\":\"https://mapped.example\"}]"
        "/mapped.example/DOCK.json" -> "{\"salt\":\"pepper\"}"
        else -> null
      }
    }
    origin = "http://127.0.0.1:${server.address.port}"
    try {
      DockProcess(home, properties = mapOf("fleet.config.origin" to origin)).use { dock ->
        dock.awaitListening()
        val idMap = dock.caches.resolve("fus-events/DOCK_ID_MAP.jsonl")
        eventually(30_000) { idMap.exists() }
        val deviceId = dock.config.resolve("device-id/MarketplaceDownloads").readText()
        // The expected main_id is the lowercase hex SHA-256 of deviceId, DOCK and the served salt
        // pepper, joined by colons, with two hex digits per byte.
        val expected = MessageDigest.getInstance("SHA-256").digest("$deviceId:DOCK:pepper".toByteArray()).joinToString("") { "%02x".format(it) }
        assertTrue(idMap.readText().contains("\"main_id\":\"$expected\""), idMap.readText())
        // The dock may end before its answer to quit arrives.
        runCatching { dock.post("quit") }
        assertEquals(0, dock.awaitExit())
        // After blank lines are dropped, exactly two events must remain: opened, then closed. Each
        // carries a positive time written as a quoted number with no leading zero.
        val events = dock.caches.resolve("fus-events/DOCK.jsonl").readText().lines().filter { it.isNotBlank() }
        assertEquals(2, events.size, events.toString())
        assertTrue(Regex("\"event\":\"app.opened\".*\"launch_time_ms\":\"[1-9]\\d*\"").containsMatchIn(events[0]), events[0])
        assertTrue(Regex("\"event\":\"app.closed\".*\"duration_ms\":\"[1-9]\\d*\"").containsMatchIn(events[1]), events[1])
      }
    }
    finally {
      server.stop(0)
    }
  }
}
