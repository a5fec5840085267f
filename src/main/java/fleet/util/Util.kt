/*
 * Holds small shared value types: a nullable atomic holder, a string id, and serializable
 * snapshots of throwables and logged errors.
 */
package fleet.util

import kotlinx.serialization.Serializable
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

class AtomicRef<T>(initial: T? = null) {
  private val ref = AtomicReference<T?>(initial)

  fun get(): T? = ref.get()

  fun set(newValue: T?) {
    ref.set(newValue)
  }
}

data class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    /**
     * fromString keeps the text as it is and checks no format, so any string becomes an id.
     */
    fun fromString(s: String): UID = UID(s)

    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}

/**
 * A throwable in a form that can be sent as JSON.
 */
@Serializable
data class ThrowableHolder(
  val message: String?,
  val className: String,
  val cause: ThrowableHolder?,
  val stackTrace: String?,
  val suppressed: List<ThrowableHolder>,
) {
  /**
   * Copies the cause and each suppressed throwable recursively, and keeps the stack trace as a
   * single string.
   */
  constructor(t: Throwable) : this(
    t.message,
    t.javaClass.name,
    t.cause?.let(::ThrowableHolder),
    t.stackTraceToString(),
    t.suppressed.map(::ThrowableHolder),
  )
}

@Serializable
data class LogErrorHolder(val message: String, val throwable: ThrowableHolder)
