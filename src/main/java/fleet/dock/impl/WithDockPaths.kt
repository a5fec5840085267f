/*
 * Declares a file-private logger that is created on its first use.
 */
package fleet.dock.impl

import fleet.util.logging.KLoggers

private val logger by lazy { KLoggers.logger {} }
