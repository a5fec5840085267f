/*
 * Defines coroutine-context elements through which the dock hands services and values to the code
 * it runs. Each service interface's companion object is its key, so context[DockExit] or
 * context[LocalStorage] finds the element. DockContextElement instead takes a separate Key object
 * for each kind of value.
 */
package fleet.dock.api

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * A named value carried in the coroutine context; [Key] tells values of different meaning apart.
 */
class DockContextElement<T>(override val key: Key<T>, val value: T) : AbstractCoroutineContextElement(key) {
  /**
   * Key has no equals, so two keys with the same name are still different keys.
   */
  class Key<T>(val name: String) : CoroutineContext.Key<DockContextElement<T>> {
    override fun toString(): String = name
  }
}

/**
 * Ends the dock process with an exit code.
 */
interface DockExit : CoroutineContext.Element {
  fun quit(errorCode: Int)

  suspend fun join()

  override val key: CoroutineContext.Key<*> get() = DockExit

  companion object : CoroutineContext.Key<DockExit>
}

interface DockIdentity : CoroutineContext.Element {
  val hostId: String
  val userId: String

  override val key: CoroutineContext.Key<*> get() = DockIdentity

  companion object : CoroutineContext.Key<DockIdentity>
}

class DockPathKey<T : Any>(val name: String) {
  override fun toString(): String = name
}

typealias DockPath<T> = DockPathKey<T>

interface DockPaths : CoroutineContext.Element {
  fun <T : Any> getPath(key: DockPathKey<T>): T?

  override val key: CoroutineContext.Key<*> get() = DockPaths

  companion object : CoroutineContext.Key<DockPaths>
}

/**
 * Keeps small values of the dock between runs.
 */
interface LocalStorage : CoroutineContext.Element {
  fun get(key: LocalStorageKey): java.nio.ByteBuffer?
  fun put(key: LocalStorageKey, value: java.nio.ByteBuffer)
  fun remove(key: LocalStorageKey): java.nio.ByteBuffer?

  override val key: CoroutineContext.Key<*> get() = LocalStorage

  companion object : CoroutineContext.Key<LocalStorage>
}

/**
 * Entries with the same key but a different version are different entries.
 */
data class LocalStorageKey(val key: String, val version: String)

/**
 * Decodes the buffer's remaining bytes as UTF-8, which moves the buffer's position to its limit.
 */
fun LocalStorage.getString(key: LocalStorageKey): String? =
  get(key)?.let { buffer -> Charsets.UTF_8.decode(buffer).toString() }

fun LocalStorage.putString(key: LocalStorageKey, value: String) {
  put(key, java.nio.ByteBuffer.wrap(value.toByteArray(Charsets.UTF_8)))
}
