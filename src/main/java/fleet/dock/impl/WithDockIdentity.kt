/*
 * Reads the dock identity from local storage, or makes a new one with random host and user ids. It
 * then writes the identity back under the current key and runs a body with the identity in the
 * coroutine context. All of this happens inside a tracing span.
 */
package fleet.dock.impl

import fleet.dock.api.DockIdentity
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.getString
import fleet.dock.api.putString
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

private object WithDockIdentity {
  val logger: KLogger = KLoggers.logger(WithDockIdentity::class)
}

/**
 * The parts of "Host identity" that are persisted to disk.
 */
val DOCK_STATE1_KEY: LocalStorageKey = LocalStorageKey(
  key = "dock_state1",
  version = "0",
)

/**
 * Current identity key; reads fall back to DOCK_STATE1_KEY, but writes go only here.
 */
private val DOCK_IDENTITY_KEY: LocalStorageKey = LocalStorageKey(
  "host_identity",
  "1"
)

suspend fun withDockIdentity(
  localStorage: LocalStorage,
  body: suspend CoroutineScope.(DockIdentity) -> Unit
) {
  spannedScope("with dock identity") {
    val dockIdentity = span("read dock identity") {
      // falls back to the older storage key when no identity was stored under the current one
      val data = localStorage.getString(DOCK_IDENTITY_KEY) ?: localStorage.getString(DOCK_STATE1_KEY)
      data?.let {
        // Text that fails to decode is logged and becomes null, so it is replaced by a fresh
        // identity, just like a missing value.
        kotlin.runCatching {
          defaultJson.decodeFromString(DockIdentityImpl.serializer(), it)
        }.onFailure {
          WithDockIdentity.logger.error(it, "could not parse HostIdentity, generating new one")
        }.getOrNull()
      } ?: DockIdentityImpl(
        hostId = randomId(),
        userId = randomId()
      )
    }
    // The identity is written on every call, which moves one read from the older key, or one just
    // generated, under the current key.
    localStorage.putString(DOCK_IDENTITY_KEY, Json.encodeToString(DockIdentityImpl.serializer(), dockIdentity))

    // Putting the identity in the context lets code in body find it without passing it along.
    withContext(dockIdentity) {
      body(dockIdentity)
    }
  }
}
