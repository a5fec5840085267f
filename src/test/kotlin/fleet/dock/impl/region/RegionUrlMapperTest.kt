/*
 * Checks regionUrlMapper, which fetches the selected region's resource mapping from the origin
 * named by the fleet.config.origin property, rewrites URLs with it and picks up a new mapping when
 * the region flow changes.
 */
package fleet.dock.impl.region

import fleet.dock.connectors.region.Regions
import fleet.dock.serve
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.time.Duration.Companion.seconds

class RegionUrlMapperTest {
  @Test
  fun `urls are rewritten with the mapping of the selected region, fetched from the configured origin`() {
    // Each region's mapping sits under a path that begins with its config host, and any other path
    // gets null.
    val server = serve { path ->
      when (path) {
        "/config.example/config/ResourceMapping.json" -> """[{"https://from.example":"https://to.example"}, {"a":"b", "c":"d"}]"""
        "/cn.config.example/config/ResourceMapping.json" -> """[{"https://from.example":"https://cn.example"}]"""
        else -> null
      }
    }
    System.setProperty("fleet.config.origin", "http://127.0.0.1:${server.address.port}")
    try {
      val region = MutableStateFlow(Regions.default.externalId)
      // A mapping that is never loaded leaves the mapper waiting.
      runBlocking {
        withTimeout(15.seconds) {
          regionUrlMapper(region) { HttpClient(CIO) }.use { mapper ->
            assertEquals("https://to.example/x?y=1", mapper("https://from.example/x?y=1"))
            // A URL that matches no key comes back unchanged.
            assertEquals("https://other.example/x", mapper("https://other.example/x"))
            // "a/c" comes back as it is, even though the second object of the mapping has the keys
            // "a" and "c".
            assertEquals("a/c", mapper("a/c"))
            region.value = Regions.china.externalId
            // The new region's mapping loads asynchronously, so the mapper is polled every 100 ms
            // until it applies.
            while (mapper("https://from.example/x") != "https://cn.example/x") delay(100)
          }
        }
      }
    }
    finally {
      // Clearing the property and stopping the server in finally keep a failure from affecting
      // other tests.
      System.clearProperty("fleet.config.origin")
      server.stop(0)
    }
  }
}
