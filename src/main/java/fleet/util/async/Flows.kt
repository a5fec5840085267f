package fleet.util.async

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.job

/**
 * Runs [body] and returns its outcome; only a cancellation of the caller itself is rethrown.
 */
suspend fun <T> catching(body: suspend CoroutineScope.() -> T): Result<T> =
  try {
    // coroutineScope waits for every child of body, so their failures are caught here too.
    Result.success(coroutineScope(body))
  }
  catch (e: Throwable) {
    // If the caller was cancelled, this throws its CancellationException; a cancellation raised
    // inside body becomes a failure.
    currentCoroutineContext().ensureActive()
    Result.failure(e)
  }

/**
 * Folds the latest value of every flow into one value each time any of them changes.
 */
inline fun <reified T, R> List<Flow<T>>.combineReduce(initial: R, crossinline reducer: suspend (R, T) -> R): Flow<R> =
  if (isEmpty()) flowOf(initial)
  else combine(this) { values -> values.fold(initial) { acc, value -> reducer(acc, value) } }

suspend fun <T : Any> Flow<T?>.firstNotNull(): T = filterNotNull().first()

/**
 * Delays between attempts, growing from [initialMs] by [factor] up to [maxMs].
 */
class DelayStrategy(private val initialMs: Long, private val maxMs: Long, private val factor: Double) {
  // For example, exponential(100, 5000) gives 100, 200, 400, 800, 1600, 3200, then 5000 from
  // attempt 6; a huge attempt overflows to Long.MAX_VALUE and is capped at maxMs.
  fun delayMs(attempt: Int): Long =
    (initialMs * Math.pow(factor, attempt.toDouble())).toLong().coerceIn(0, maxMs)

  companion object {
    fun exponential(initialMs: Long, maxMs: Long): DelayStrategy = DelayStrategy(initialMs, maxMs, 2.0)
  }
}

/**
 * Calls [body] until it gives a value, waiting between attempts; a failed attempt counts as none.
 */
suspend fun <T : Any> spin(delayStrategy: DelayStrategy, body: suspend CoroutineScope.(attempt: Int) -> T?): T {
  var attempt = 0
  while (true) {
    // A null result and a thrown exception are both retried; only cancellation of the caller ends
    // the loop.
    catching { body(attempt) }.getOrNull()?.let { return it }
    delay(delayStrategy.delayMs(attempt))
    attempt++
  }
}

/**
 * Gives [body] a scope for background work whose failures stay there; that work is cancelled when
 * [body] returns.
 */
suspend fun <T> withSupervisor(body: suspend CoroutineScope.(bg: CoroutineScope) -> T): T = coroutineScope {
  // bg's SupervisorJob is a child of this scope's job, so caller cancellation reaches bg, but bg's
  // failing children do not cancel the caller.
  val bg = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job))
  try {
    body(bg)
  }
  finally {
    // Without this cancel, coroutineScope would wait forever for the still-active SupervisorJob.
    bg.cancel(CancellationException("withSupervisor finished"))
  }
}
