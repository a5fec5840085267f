/*
 * Maps raw command-line arguments to a serializable run mode, and offers a helper that reads a
 * named flag's value from an argument list.
 */
package fleet.dock.impl

import fleet.dock.connectors.PostInstallationType
import kotlinx.serialization.Serializable

@Serializable
sealed class RunMode {
  internal data object Default : RunMode()

  data object PreUninstallation : RunMode()

  data object GenerateAppCdsClassList : RunMode()

  data class PostInstallation(val type: PostInstallationType, val caller: Caller) : RunMode()

  companion object {
    /**
     * Only the first argument selects the mode, and an empty array or any unknown word gives
     * Default; both post-installation words also hand the whole array to Caller.parseFrom.
     */
    fun parseFrom(args: Array<String>): RunMode =
      when (args.firstOrNull()) {
        "pre-uninstallation" -> PreUninstallation
        "generate-app-cds-class-list" -> GenerateAppCdsClassList
        "post-installation" -> PostInstallation(PostInstallationType.Required, Caller.parseFrom(args))
        "post-installation-optional" -> PostInstallation(PostInstallationType.Optional, Caller.parseFrom(args))
        else -> Default
      }
  }
}

internal const val CALLER_FLAG = "--caller"

// Accepts both "--flag value" and "--flag=value"; the last occurrence wins.
internal fun List<String>.readFlag(flagName: String): String? =
  windowed(2, partialWindows = true).mapNotNull {
    when {
      // A trailing flag with no value sits in a one-element partial window and gives null, which
      // mapNotNull drops, so an earlier value is returned instead.
      it.first() == flagName -> it.getOrNull(1)
      // Splitting at the first '=' only keeps any later ones, so --caller=a=b yields a=b.
      it.first().startsWith("$flagName=") -> it.first().split("=", limit = 2).getOrNull(1)
      else -> null
    }
  }.lastOrNull()
