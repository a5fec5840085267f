/*
 * Enum with exactly two outcomes, Success and Locked, and no extra data.
 */
package fleet.dock.impl

internal enum class LockingResult {
  Success, Locked
}
