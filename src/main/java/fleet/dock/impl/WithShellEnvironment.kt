/*
 * Loads a shell environment once as a deferred result, derives environment and proxy-settings
 * deferreds from it, and passes both to the caller's body inside a traced scope. The lower helpers
 * run a command on the IO dispatcher, read stdout and stderr while waiting for it, kill it on
 * timeout, and decode its stdout as JSON into ShellEnv.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.tracing.spannedScope
import fleet.util.async.useAll
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

suspend fun withShellEnvironment(
  distributionLayout: FleetDistributionLayout,
  body: suspend (
    scope: CoroutineScope,
    environment: Deferred<Map<String, String>>,
    proxySettings: Deferred<Map<String, String>>,
  ) -> Unit,
) {
  spannedScope("withShellEnvironment") {
    // The load is started once, and both derived deferreds are built from this same output, so the
    // two values share one shell run.
    val output = async(block = LoadShellEnv(distributionLayout))
    val environment = async(block = AwaitEnvironment(output))
    val proxySettings = async(block = AwaitProxySettings(output))

    useAll(output, environment, proxySettings) {
      WithShellEnvironmentContext(environment, proxySettings, body)(this)
    }
  }
}

/**
 * The default is 20 seconds, passed on in milliseconds (20000).
 */
internal suspend fun loadShellEnvironment(printEnvFile: Path,
                                 timeout: Duration = 20.toDuration(DurationUnit.SECONDS)): ShellEnv =
  spannedScope("load shell environment") {
    ResolveShellEnvironment(printEnvFile, timeout.inWholeMilliseconds)(this)
  }

/**
 * The path itself is run as the executable, with "shell-env" as its only argument.
 */
internal fun printEnvCommand(printEnvFile: Path): List<String> {
  return listOf(
    printEnvFile.toString(),
    "shell-env"
  )
}

internal suspend fun runShellProcess(command: List<String>, timeout: Duration): ProcessResult {
  return withContext(Dispatchers.IO) {
    val process = ProcessBuilder(command)
      .redirectOutput(ProcessBuilder.Redirect.PIPE)
      .redirectError(ProcessBuilder.Redirect.PIPE)
      .start()

    process.waitAndGetOutput(timeout)
  }
}

internal fun decodeShellEnv(processResult: ProcessResult): ShellEnv {
  // Only stdout is decoded, so anything written to stderr has no effect on the result.
  return defaultJson.decodeFromString(ShellEnv.serializer(), processResult.stdout)
}

private suspend fun Process.waitAndGetOutput(timeout: Duration): ProcessResult {
  return coroutineScope {
    // Both pipes are drained while waitFor runs, so the child cannot stall on a full output buffer
    // before the timeout.
    val stdoutFuture = async {
      ReadStdout(this@waitAndGetOutput)(this)
    }
    val stderrFuture = async {
      ReadStderr(this@waitAndGetOutput)(this)
    }

    val isNotTimedOut = waitOrKillOnTimeout(timeout)
    if (!isNotTimedOut) {
      error("Timed out resolving shell environment")
    }

    // Both outputs are awaited only after exit, so the error message contains everything the
    // process wrote.
    if (exitValue() != 0) {
      error("${this@waitAndGetOutput.info().commandLine().orElseGet { "<failed to resolve process command line>" }} failed with code ${exitValue()}, stdout: `${stdoutFuture.await()}` stderr: `${stderrFuture.await()}`")
    }

    ProcessResult(
      stdout = stdoutFuture.await(),
      stderr = stderrFuture.await()
    )
  }
}

private fun Process.waitOrKillOnTimeout(timeout: Duration): Boolean {
  // inWholeSeconds truncates, so 1.5 s waits 1 s, and any timeout under one second waits 0 s.
  val timeoutExceeded = !waitFor(timeout.inWholeSeconds, TimeUnit.SECONDS)
  if (timeoutExceeded) {
    val killed = destroyForcibly()
    // The kill gets 200 ms to take effect; if the process is still alive after that, this throws
    // instead of returning false.
    val exited = killed.waitFor(200, TimeUnit.MILLISECONDS)
    if (!exited) {
      error("'${info().commandLine().orElseGet { "<failed to resolve process command line>" }}' timed out and failed to be killed, process might still be dangling!")
    }
    return false
  }
  return true
}
