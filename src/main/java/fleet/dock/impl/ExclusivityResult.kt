/*
 * Three outcomes of an attempt: success, forwarded request, or failure.
 */
package fleet.dock.impl

@Suppress("EnumEntryName")
enum class ExclusivityResult {
  SUCCESS, REQUEST_SENT, FAILED
}
