package fleet.reporting.fus.api

/**
 * Records usage events of one recorder.
 */
fun interface FusEventLogger {
  fun log(group: String, event: String, data: Map<String, String?>)
}

class FusApi(val eventLogger: FusEventLogger)

/**
 * A usage event: its group, its id and the names of its fields, in the order of their values.
 */
class FusEvent(val group: String, val id: String, val fields: List<String>) {
  fun log(eventLogger: FusEventLogger, values: List<Any?>) {
    // A mismatch throws IllegalArgumentException before anything is logged.
    require(values.size == fields.size) { "event $group.$id takes ${fields.size} values, got ${values.size}" }
    // Null values stay null and the rest become their toString; if a field name repeats, toMap
    // keeps the last value.
    eventLogger.log(group, id, fields.zip(values) { name, value -> name to value?.toString() }.toMap())
  }
}
