package fleet.dock.impl

import kotlinx.serialization.Serializable

/**
 * Shell environment
 * @param env - user's shell environment
 * @param proxy - proxy environment
 */
@Serializable
internal data class ShellEnv(val env: Map<String, String>, val proxy: Map<String, String?>?)
