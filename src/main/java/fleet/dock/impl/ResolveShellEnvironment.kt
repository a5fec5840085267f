/*
 * Builds a command from printEnvFile, runs it in a shell process bounded by timeout, and decodes
 * its output into a ShellEnv. The three stages run in order, and each is wrapped in catching with
 * its failure logged through OsEnvironment.logger. A failed stage skips every later one.
 */
package fleet.dock.impl

import fleet.util.async.catching
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds

// Falls back to the environment of the JVM whenever the shell environment can't be created, resolved or decoded.
internal class ResolveShellEnvironment(
  private val printEnvFile: Path,
  private val timeout: Long,
) : suspend (CoroutineScope) -> ShellEnv {
  override suspend fun invoke(scope: CoroutineScope): ShellEnv {
    val printEnvCommand = catching { printEnvCommand(printEnvFile) }.onFailure { t ->
      OsEnvironment.logger.error(t) { "failed to create command to resolve shell environment, will default to environment variables resolved by the JVM instead" }
    }.getOrNull()

    // A null command means the build step failed, so the process is never started.
    val processResult = if (printEnvCommand == null) {
      null
    } else {
      OsEnvironment.logger.info { "Trying to resolve shell environment using " + printEnvCommand.joinToString(" ") }
      // timeout is read as milliseconds, so 5000 gives a five-second limit.
      catching { runShellProcess(printEnvCommand, timeout.milliseconds) }.onFailure { t ->
        OsEnvironment.logger.error(t) { "Failed to resolve shell environment using `" + printEnvCommand.joinToString(" ") + "`, will default to environment variables resolved by the JVM instead" }
      }.getOrNull()
    }
    if (processResult == null) {
      // The fallback passes null as ShellEnv's second argument.
      return ShellEnv(System.getenv(), null)
    }
    // printEnvCommand is non-null here, since processResult is only set after a command was built.
    return catching { decodeShellEnv(processResult) }.onFailure { t ->
      OsEnvironment.logger.error(t) { "Failed to decode result of `" + printEnvCommand?.joinToString(" ") + "`: " + processResult + ". will default to environment variables resolved by the JVM instead" }
    }.getOrElse {
      ShellEnv(System.getenv(), null)
    }
  }
}
