package fleet.tracing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Runs [body] as one named step of the dock's work.
 */
inline fun <T> span(name: String, attributes: Map<String, String>? = null, body: () -> T): T = body()

/**
 * name and attributes are not used; body only gets its own child scope.
 */
suspend fun <T> spannedScope(name: String, attributes: Map<String, String>? = null, body: suspend CoroutineScope.() -> T): T =
  coroutineScope(body)
