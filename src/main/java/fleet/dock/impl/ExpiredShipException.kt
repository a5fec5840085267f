package fleet.dock.impl

/**
 * A runtime exception that carries only a message.
 */
private class ExpiredShipException(message: String) : RuntimeException(message)
