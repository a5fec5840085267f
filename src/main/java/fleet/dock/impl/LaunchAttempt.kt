/*
 * Decides what one launch attempt does once the lock outcome is known. When the lock is held, the
 * attempt serves this instance itself. When it is not, the attempt either gives up or hands its
 * arguments to the instance that is already running. The class is invoked as a suspend function of
 * a scope and a locking result. It reads and overwrites the retry policy and attempt counter held
 * in shared atomic references. In default mode it reads the address file, then the token file,
 * then forwards the open request, and returns FAILED at the first step that fails.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import fleet.preferences.isFleetTestMode
import fleet.util.async.catching
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

@Suppress("BlockingMethodInNonBlockingContext", "SpellCheckingInspection")
internal class LaunchAttempt(
  private val addressFile: Path?,
  private val runMode: RunMode,
  private val retryPolicy: AtomicReference<RetryPolicy?>,
  private val attempt: AtomicReference<Int?>,
  private val csrfTokenFile: Path,
  private val shipScopeDeferred: Deferred<ShipScope>,
  private val recentShipsDeferred: Deferred<RecentShips>,
  private val host: String,
  private val port: Int,
  private val httpClientApi: HttpClientApi,
  private val localStorage: LocalStorage,
  private val dockApiVersion: String?,
  private val dockPaths: DockPaths,
  private val shipAutoUpdateEnabled: Boolean,
  private val dockExit: DockExit,
  private val protocolHandler: Deferred<FleetProtocolHandler>,
  private val body: suspend CoroutineScope.(ExclusivityResult) -> Unit,
  private val args: Array<out String>,
  private val normalizedArgsDeferred: Deferred<Array<String>?>,
) : suspend (CoroutineScope, LockingResult) -> ExclusivityResult {

  override suspend fun invoke(scope: CoroutineScope, lockingResult: LockingResult): ExclusivityResult { return when (lockingResult) {
    LockingResult.Success -> {
      // The attempt reports SUCCESS only after this call returns, so an exception thrown while
      // serving propagates instead of becoming FAILED.
      withDockConfigurationFile(
        addressFile!!,
        ServeWithCsrfTokenFile(
          csrfTokenFile, shipScopeDeferred, recentShipsDeferred, host, port, httpClientApi,
          localStorage, dockApiVersion, dockPaths, shipAutoUpdateEnabled, dockExit, runMode,
          protocolHandler, addressFile, body)
      )
      ExclusivityResult.SUCCESS
    }

    LockingResult.Locked -> when (runMode) {
      is RunMode.GenerateAppCdsClassList -> {
        // A held lock is not treated as an error here: the attempt returns SUCCESS without
        // forwarding anything or touching the retry policy.
        return ExclusivityResult.SUCCESS
      }

      is RunMode.PostInstallation -> {
        Exclusivity.log.error { "Another instance of Fleet is already running, this post-installation attempt will terminate without trying to forward its arguments to the already running instance" }
        // This overwrites the shared retry policy with a no-delay one, and the result is FAILED
        // without reading any file or sending anything.
        retryPolicy.set(RetryPolicy.NoDelay(0))
        return ExclusivityResult.FAILED
      }

      RunMode.PreUninstallation -> {
        Exclusivity.log.error { "Another instance of Fleet is already running, this pre-uninstallation attempt will terminate without trying to forward its arguments to the already running instance" }
        retryPolicy.set(RetryPolicy.NoDelay(0))
        return ExclusivityResult.FAILED
      }

      RunMode.Default -> {
        if (!isFleetTestMode) {
          // The attempt number and the policy's times are read live from the shared references.
          // The !! throws if no retry policy has been set.
          val message = "Another instance of Fleet is already running, will try to forward open request to it, attempt #${attempt.get()} out of ${retryPolicy.get()!!.times}]".also {
            Exclusivity.log.info { it }
          }
          println(message)
        }
        // Each of the three steps is wrapped in catching, which turns an exception into a logged
        // error followed by FAILED. The next step therefore runs only when the previous one
        // produced a value.
        val addressResult = catching(ReadAddressFile(addressFile))
        addressResult.exceptionOrNull()?.let {
          Exclusivity.log.error(it) { "failed to read port of the already running instance of Fleet from file $addressFile" }
        }
        val address = addressResult.getOrNull() ?: return ExclusivityResult.FAILED
        val httpClient = httpClientApi.httpClient()
        val tokenResult = catching(ReadCsrfTokenFile(csrfTokenFile))
        tokenResult.exceptionOrNull()?.let {
          Exclusivity.log.error(it) { "failed to read token of the already running instance of Fleet from file $csrfTokenFile" }
        }
        val token = tokenResult.getOrNull() ?: return ExclusivityResult.FAILED
        val result = catching(
          ForwardOpenRequest(args, httpClient, address, retryPolicy, protocolHandler, normalizedArgsDeferred, token)
        )
        result.exceptionOrNull()?.let {
          Exclusivity.log.error(it) { "failed to forward open request to the already running instance of Fleet" }
        }
        // A forward that returns a value maps to REQUEST_SENT. The also block runs before the
        // elvis, so the delay applies to both outcomes. For example, with a WithDelay policy a
        // failed forward still waits policy.delay before FAILED is returned.
        result.getOrNull()?.let { ExclusivityResult.REQUEST_SENT }
          .also {
            // wait before the next attempt regardless of the outcome, if the policy asks for it
            when (val policy = retryPolicy.get()) {
              is RetryPolicy.WithDelay -> {
                delay(policy.delay)
              }
              else -> {}
            }
          } ?: ExclusivityResult.FAILED
      }
    }
  } }
}
