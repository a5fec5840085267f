/*
 * Ties a coroutine body's lifetime to JVM shutdown. The non-deprecated withDockExit runs its body
 * with a DockExit and returns an exit code from whichever comes first: a quit call or a shutdown
 * hook supplying 0. blockShutdown adds a hook that holds shutdown until its body ends or the
 * timeout passes, writing a thread dump and an optional coroutine dump to the logs directory on
 * timeout. The deprecated overload nests the first inside the second.
 */
package fleet.dock.impl

import com.intellij.diagnostic.ThreadDumper
import fleet.dock.api.DockExit
import java.io.PrintStream
import java.nio.file.Path
import java.time.LocalDateTime
import kotlin.io.path.outputStream
import kotlin.io.path.writeText
import kotlin.io.use
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Blocks the JVM shutdown until the [body] completes, but no longer than [timeout] milliseconds.
 */
suspend fun<T> blockShutdown(timeout: Long, logsDirectoryPath: Path, debugProbes: FleetDebugProbes?, body: suspend CoroutineScope.() -> T): T {
  // Completed in the finally block once body ends; the hook thread waits on it.
  val job = Job()
  val hook = Thread({
    runBlocking(Dispatchers.Default) {
      // withTimeoutOrNull yields Unit when the join finishes and null on timeout, so with a
      // timeout of 5000 the dumps are written only if body is still running 5000 ms after shutdown
      // begins.
      withTimeoutOrNull(timeout) {
        job.join()
      } ?: run {
        // Failures while writing either dump are caught and logged as an error.
        runCatching {
          val threadDump = ThreadDumper.dumpThreadsToString()
          val now = LocalDateTime.now()
          val threadDumpFilepath = logsDirectoryPath.resolve("shutdown-thread-dump-$now.txt")
          threadDumpFilepath.writeText(threadDump)

          val coroutinesDumpFilepath = if (debugProbes != null) {
            val coroutinesDumpFilepath = logsDirectoryPath.resolve("shutdown-coroutines-dump-$now.txt")
            PrintStream(coroutinesDumpFilepath.outputStream()).use { printStream ->
              debugProbes.dumpCoroutines(printStream)
            }
            coroutinesDumpFilepath
          }
          else {
            null
          }
          threadDumpFilepath to coroutinesDumpFilepath
        }
          .onSuccess { (threadDumpPath, coroutinesDumpFilepath) ->
            val coroutinesDumpLog = if (coroutinesDumpFilepath != null) {
              ", coroutines dump written to '$coroutinesDumpFilepath'"
            }
            else {
              ""
            }

            WithDockExit.logger.apply {
              warn { "Timed out waiting for [body] to complete, thread dump written to '$threadDumpPath'$coroutinesDumpLog" }
            }
          }
          .onFailure {
            WithDockExit.logger.error(it) { "Timed out waiting for [body] to complete, but we failed to collect dumps" }
          }
      }
    }
  },
        "blockShutdown"
  )

  Runtime.getRuntime().addShutdownHook(hook)
  return try {
    coroutineScope(body)
  }
  finally {
    // Lets a hook that is already waiting return at once so shutdown can proceed.
    job.complete()
    try {
      // removeShutdownHook throws IllegalStateException once shutdown has started; the running
      // hook then sees the completed job.
      Runtime.getRuntime().removeShutdownHook(hook)
    }
    catch (_: IllegalStateException) {
      // ignore
    }
  }
}

suspend fun withDockExit(
  name: String,
  body: suspend CoroutineScope.(DockExit) -> Unit,
): Int {
  // Only the first complete call takes effect, so quit or the shutdown hook, whichever is first,
  // fixes the exit code.
  val completion = CompletableDeferred<Int>()
  Runtime.getRuntime().addShutdownHook(Thread({
                                                completion.complete(0)
                                              }, name))
  val shutdown = object : DockExit {
    override fun quit(errorCode: Int) {
      completion.complete(errorCode)
    }

    override suspend fun join() {
      completion.join()
    }
  }
  // DockExit serves as a coroutine context element, so code inside body can also reach it through
  // its context.
  withContext(shutdown) {
    body(shutdown)
  }
  // Returning from body is not enough; this suspends until quit is called or shutdown starts.
  return completion.await()
}


@Deprecated("")
suspend fun withDockExit(
  name: String,
  timeout: Long,
  logsDirectoryPath: Path,
  debugProbes: FleetDebugProbes?,
  body: suspend CoroutineScope.(DockExit) -> Unit,
): Int =
  blockShutdown(timeout, logsDirectoryPath, debugProbes) {
    withDockExit(name, body)
  }
