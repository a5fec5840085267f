/*
 * An internal unchecked exception that adds nothing beyond its message.
 */
package fleet.dock.impl

internal class ExpiredShipException(message: String) : RuntimeException(message)
