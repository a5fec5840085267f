/*
 * Holds the shared Json settings and two serializer bases. DataSerializer maps a value to and from
 * a serializable form D and leaves the encoding to D's serializer. StringSerializer writes a value
 * as a single string through two functions it is given.
 */
package fleet.util.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

/**
 * Unknown keys in the input are skipped, and properties equal to their defaults are still written.
 */
val defaultJson: Json = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
}

/**
 * Serializes a value through its serializable data form [D].
 */
abstract class DataSerializer<T, D>(private val dataSerializer: KSerializer<D>) : KSerializer<T> {
  abstract fun fromData(data: D): T
  abstract fun toData(value: T): D

  override val descriptor: SerialDescriptor get() = dataSerializer.descriptor

  override fun serialize(encoder: Encoder, value: T) = encoder.encodeSerializableValue(dataSerializer, toData(value))

  override fun deserialize(decoder: Decoder): T = fromData(decoder.decodeSerializableValue(dataSerializer))
}

/**
 * Serializes a value as one string.
 */
open class StringSerializer<T>(private val toString: (T) -> String, private val fromString: (String) -> T) : KSerializer<T> {
  /**
   * The descriptor is named after the runtime class, so each subclass gets a distinct name.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(javaClass.name, PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(toString(value))

  override fun deserialize(decoder: Decoder): T = fromString(decoder.decodeString())
}
