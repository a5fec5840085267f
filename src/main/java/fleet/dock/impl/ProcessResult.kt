/*
 * Holds the captured standard output and error text of a process.
 */
package fleet.dock.impl

internal data class ProcessResult(val stdout: String, val stderr: String)
