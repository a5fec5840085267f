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
     * Only the first argument selects the mode; any unknown or missing first argument falls back
     * to Default, so a typo silently runs the normal launch path.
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
