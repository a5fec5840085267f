/*
 * Runs a caller-supplied body with a ship launcher: the provider gets a launcher for the given
 * bundle and hands it to that body.
 */
package fleet.dock.impl

import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLauncherProvider
import kotlinx.coroutines.CoroutineScope

internal class ProvideShipLauncher(
  private val shipLauncherProvider: ShipLauncherProvider,
  private val shipBundle: ShipBundle,
  private val body: suspend CoroutineScope.(ShipLauncher) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    shipLauncherProvider.withShipLauncher(shipBundle, body)
  }
}
