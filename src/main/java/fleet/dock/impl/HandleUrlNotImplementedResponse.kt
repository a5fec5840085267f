/*
 * Serializable data class holding one Boolean, consentToShutdown, for kotlinx.serialization.
 */
package fleet.dock.impl

import kotlinx.serialization.Serializable

@Serializable
internal data class HandleUrlNotImplementedResponse(val consentToShutdown: Boolean)
