package fleet.util.async

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext

/**
 * The value of a running handle, usable while the handle is not shut down.
 */
class HandleValue<T>(val value: T) {
  suspend fun within(body: suspend CoroutineScope.(T) -> Unit) {
    coroutineScope { body(value) }
  }
}

/**
 * A value produced by a coroutine that keeps it alive until [shutdownSignal] completes.
 */
class Handle<T>(val job: Job, val value: Deferred<HandleValue<T>>, val shutdownSignal: CompletableJob) {
  suspend fun await(): T = value.await().value

  /**
   * A handle that has not produced its value yet is cancelled, since its continuation has not
   * started waiting for the signal.
   */
  suspend fun shutdownAndWait() {
    shutdownSignal.complete()
    if (!value.isCompleted) {
      job.cancel()
    }
    job.join()
  }
}

/**
 * Starts handles whose failures stay in them; they are shut down when the scope ends.
 */
class HandleScope internal constructor(override val coroutineContext: CoroutineContext) : CoroutineScope {
  private val handles = ConcurrentLinkedQueue<Handle<*>>()

  /**
   * Runs [body] in the background; the value it passes to its continuation is the handle's value,
   * and the continuation returns once the handle is shut down.
   */
  fun <T> handle(body: suspend CoroutineScope.(cc: suspend CoroutineScope.(T) -> Unit) -> Unit): Handle<T> {
    val value = CompletableDeferred<HandleValue<T>>()
    val shutdownSignal = Job()
    // ATOMIC start lets the coroutine reach its first suspension even if the scope is cancelled
    // before it starts.
    val job = async(start = CoroutineStart.ATOMIC) {
      body { t ->
        value.complete(HandleValue(t))
        shutdownSignal.join()
      }
    }
    // completeExceptionally does nothing once value holds a result, so this only fails awaiters of
    // a handle that ended without a value.
    job.invokeOnCompletion { cause ->
      value.completeExceptionally(cause ?: IllegalStateException("handle finished without a value"))
    }
    return Handle(job, value, shutdownSignal).also { handle ->
      handles.add(handle)
      // Finished handles leave the queue, so shutdownAll sees only live ones.
      job.invokeOnCompletion { handles.remove(handle) }
    }
  }

  internal suspend fun shutdownAll() {
    // Handles shut down one at a time, each joined before the next.
    handles.forEach { it.shutdownAndWait() }
  }
}

suspend fun <R> handleScope(body: suspend (HandleScope) -> R): R = coroutineScope {
  val scope = HandleScope(coroutineContext + SupervisorJob(coroutineContext.job))
  try {
    body(scope)
  }
  finally {
    // NonCancellable lets the shutdown finish even when the caller is cancelled.
    withContext(NonCancellable) {
      scope.shutdownAll()
      // Completing the SupervisorJob lets it finish once its children are done, and join waits for
      // them.
      scope.coroutineContext.job.let { (it as CompletableJob).complete(); it.join() }
    }
  }
}
