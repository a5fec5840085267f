package fleet.util.async

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Proof that a resource's value was handed to its user and that the user is done with it.
 */
object Consumed

/**
 * A value that exists only while its user runs: [create] hands it to the continuation and releases
 * it once the continuation returns.
 */
fun interface Resource<out T> {
  suspend fun create(cc: suspend (T) -> Consumed): Consumed

  /**
   * Creates the resource, runs [body] with its value and releases it.
   */
  suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R {
    var result: Result<R>? = null
    create { value ->
      result = Result.success(coroutineScope { body(value) })
      Consumed
    }
    // If create returns without calling its continuation, this throws IllegalStateException.
    return checkNotNull(result) { "resource did not hand on its value" }.getOrThrow()
  }
}

fun <T> resource(body: suspend CoroutineScope.(cc: suspend (T) -> Consumed) -> Consumed): Resource<T> =
  Resource { cc -> coroutineScope { body(cc) } }

/**
 * Creates the resource in the background: its user gets a deferred value at once, and the resource
 * is released when the user returns. A failure of the resource fails the user's scope too.
 */
fun <T> Resource<T>.async(): Resource<Deferred<T>> = resource { cc ->
  val value = CompletableDeferred<T>()
  val release = CompletableDeferred<Unit>()
  val job = launch {
    create { t ->
      value.complete(t)
      release.await()
      Consumed
    }
  }
  // If the job ends without a value, awaiters of value fail instead of hanging.
  job.invokeOnCompletion { cause -> value.completeExceptionally(cause ?: IllegalStateException("resource ended before handing on its value")) }
  try {
    cc(value)
  }
  finally {
    // This lets the background create return Consumed and release the resource; the join waits for
    // that even when the user is cancelled.
    release.complete(Unit)
    withContext(NonCancellable) { job.join() }
  }
}

/**
 * Runs [body] while the job runs, then cancels the job and waits for it.
 */
suspend fun <J : Job, R> J.use(body: suspend CoroutineScope.(J) -> R): R =
  try {
    // body gets the job itself as its argument.
    coroutineScope { body(this@use) }
  }
  finally {
    // The job is cancelled even when body succeeds.
    withContext(NonCancellable) { cancelAndJoin() }
  }

suspend fun <R> useAll(vararg jobs: Job, body: suspend CoroutineScope.() -> R): R =
  try {
    coroutineScope(body)
  }
  finally {
    // Jobs are cancelled in argument order, each joined before the next.
    withContext(NonCancellable) { jobs.forEach { it.cancelAndJoin() } }
  }
