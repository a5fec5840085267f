/*
 * Unchecked exception type that only carries a message to RuntimeException.
 */
package fleet.dock.impl

internal class IncompatibleShipException(message: String) : RuntimeException(message)
