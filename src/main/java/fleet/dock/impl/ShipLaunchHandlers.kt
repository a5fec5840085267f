package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipProgressReporting
import fleet.dock.api.ShipType
import kotlin.coroutines.CoroutineContext

/**
 * Told about a ship whose descriptor needs another dock API version, before its launch fails.
 */
internal interface ShipCompatibilityHandler : CoroutineContext.Element {
  fun handleIncompatibleShipDescriptor(shipId: ShipId, descriptor: ShipDescriptor, dockApiVersion: String)

  /**
   * The companion is the key, so a coroutine context holds at most one handler of this kind.
   * Adding another one replaces it.
   */
  override val key: CoroutineContext.Key<*> get() = ShipCompatibilityHandler

  /**
   * Lets callers look the handler up with coroutineContext[ShipCompatibilityHandler].
   */
  companion object : CoroutineContext.Key<ShipCompatibilityHandler>
}

/**
 * Told about a ship whose descriptor has expired, before its launch fails.
 */
internal interface ExpiredShipHandler : CoroutineContext.Element {
  fun handleExpiredShipDescriptor(shipId: ShipId, descriptor: ShipDescriptor)

  /**
   * The companion is the key, so a newer ExpiredShipHandler in the context replaces the older one.
   */
  override val key: CoroutineContext.Key<*> get() = ExpiredShipHandler

  companion object : CoroutineContext.Key<ExpiredShipHandler>
}

/**
 * A ship runs only code of the installation's own ship: its descriptor must name the ship that the
 * default descriptor names.
 */
internal fun verifyShipDescriptor(shipId: ShipId,
                                  shipType: ShipType,
                                  descriptor: ShipDescriptor,
                                  defaultShipDescriptor: ShipDescriptor,
                                  reporting: ShipProgressReporting) {
  // Only the names are compared; other descriptor fields may differ. On a mismatch, check throws
  // IllegalStateException with this message.
  check(descriptor.name == defaultShipDescriptor.name) {
    "Ship ${shipId.id} of type ${shipType.type} names ship '${descriptor.name}', this dock runs '${defaultShipDescriptor.name}'"
  }
}
