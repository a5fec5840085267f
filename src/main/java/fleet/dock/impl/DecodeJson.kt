package fleet.dock.impl

import fleet.util.serialization.defaultJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.serializer
import kotlin.reflect.KType

// A class cannot have a reified type parameter, so the target type is passed in explicitly
class DecodeJson<T>(
  private val json: String,
  private val type: KType,
) : suspend (CoroutineScope) -> T {
  /**
   * The cast is unchecked because the serializer comes from a runtime KType, so a type that
   * doesn't match T only fails where the result is used.
   */
  @Suppress("UNCHECKED_CAST")
  override suspend fun invoke(scope: CoroutineScope): T {
    // The serializer is looked up in defaultJson's module, so contextual types registered there
    // resolve; an unknown type throws.
    return defaultJson.decodeFromString(defaultJson.serializersModule.serializer(type), json) as T
  }
}
