/*
 * Runs the dock's bootstrap main class in a child JVM with the test's own java and classpath. It
 * points the installation, config, caches and logs at paths under home and sends all console
 * output to a temp file. awaitListening polls that file and the token file until the HTTP API is
 * up, and every request waits the same way first. quit, awaitExit and close end the process.
 */
package fleet.dock

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.exists
import kotlin.io.path.readText

/**
 * Starts the dock as its user does, in its own JVM, with config, caches and logs under [home].
 */
class DockProcess(
  val home: Path,
  args: List<String> = emptyList(),
  installation: Path = Path.of("stubs/install").toAbsolutePath(),
  properties: Map<String, String> = emptyMap(),
  workingDirectory: Path = home,
) : AutoCloseable {
  val caches: Path = home.resolve("caches")
  val logs: Path = home.resolve("logs")
  val config: Path = home.resolve("config")
  /**
   * Creates home first, because createTempFile needs a directory that already exists.
   */
  private val output: Path = Files.createTempFile(home.also { Files.createDirectories(it) }, "dock", ".out")
  /**
   * Test properties follow the default -D options, so a repeated name such as fleet.config.origin
   * comes last on the command line. Standard error is merged into the output file, so out also
   * holds the console appender's WARN and ERROR lines.
   */
  val process: Process = ProcessBuilder(
    listOf(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
           "-Dfleet.installation.path=$installation", "-Dfleet.config.path=$config", "-Dfleet.caches.path=$caches",
           "-Dfleet.log.path=$logs", "-Dfleet.config.origin=http://127.0.0.1:9") +
    properties.map { (name, value) -> "-D$name=$value" } + "fleet.dock.bootstrap.Dock" + args)
    .directory(workingDirectory.toFile())
    .redirectErrorStream(true)
    .redirectOutput(output.toFile())
    .start()

  /**
   * Rereads the whole file on each access.
   */
  val out: String get() = output.readText()
  val log: String get() = logs.resolve("dock.log").takeIf { it.exists() }?.readText().orEmpty()

  /**
   * Waits until the dock serves its HTTP API and has written its token, which comes after the
   * listening line, and returns its address.
   */
  fun awaitListening(timeoutMs: Long = 30_000): String {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
      val listening = Regex("Dock HTTP Api listening to (\\S+)").find(out)
      // An empty token file is not enough, so a token read after this point returns content.
      if (listening != null && tokenFile.exists() && Files.size(tokenFile) > 0) return listening.groupValues[1]
      // Fails at once with the captured output if the dock has already exited.
      check(process.isAlive) { "dock exited with ${process.exitValue()}: $out" }
      Thread.sleep(100)
    }
    error("dock did not start: $out")
  }

  private val tokenFile: Path = caches.resolve("dock.csrftoken")
  val token: String get() = tokenFile.readText()

  fun request(method: String, path: String, body: String? = null, headers: Map<String, String>? = null): HttpResponse<String> {
    val request = HttpRequest.newBuilder(URI("http://${awaitListening()}/$path"))
      .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
      .apply { (headers ?: mapOf("X-CSRF-Token" to token)).forEach { (name, value) -> header(name, value) } }
      .build()
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
  }

  fun get(path: String) = request("GET", path)
  fun post(path: String, body: String? = null) = request("POST", path, body)

  /**
   * Asks the dock to quit; it may end before its answer arrives.
   */
  fun quit(): Int {
    runCatching { post("quit") }
    return awaitExit()
  }

  fun awaitExit(timeoutSeconds: Long = 30): Int {
    check(process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) { "dock did not exit: $out" }
    return process.exitValue()
  }

  override fun close() {
    if (process.isAlive) {
      process.destroy()
      // Asks for a normal exit first and kills the process only if it is still running after 15
      // seconds.
      if (!process.waitFor(15, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
    }
  }
}

/**
 * Polls [condition] until it holds.
 */
fun eventually(timeoutMs: Long = 15_000, condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + timeoutMs
  // The condition is checked before the deadline, so one that holds at once passes; once the
  // deadline is past, check throws IllegalStateException.
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
    Thread.sleep(100)
  }
}
