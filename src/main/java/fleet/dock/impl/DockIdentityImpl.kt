/*
 * Serializable DockIdentity implementation that simply stores the given host and user identifiers.
 */
package fleet.dock.impl

import fleet.dock.api.DockIdentity
import kotlinx.serialization.Serializable

@Serializable
internal data class DockIdentityImpl(
  override val hostId: String,
  override val userId: String
) : DockIdentity
