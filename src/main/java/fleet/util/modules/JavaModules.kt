package fleet.util.modules

import fleet.util.logging.KLoggers
import java.nio.file.Path

/**
 * A module to load: a jar of the ship, or, with no [path], a module of the dock itself.
 */
data class ModuleInfo(val name: String, val path: Path?)

object JavaModules {
  private val logger = KLoggers.logger(JavaModules::class)

  /**
   * Applies `--add-opens=module/package=target` and `--add-exports=module/package=target` options
   * where both modules are present, the target in [layer].
   */
  fun openAndExportModules(layer: ModuleLayer, options: List<String>) {
    // Options that do not parse, name an absent module or use another kind are skipped silently;
    // only a failing reflective call is logged.
    for (option in options) {
      // For "--add-opens=java.base/java.lang=m" the parts are kind "add-opens", source
      // "java.base", package "java.lang" and target "m".
      val (kind, spec) = option.removePrefix("--").split("=", limit = 2).takeIf { it.size == 2 } ?: continue
      val (source, rest) = spec.split("/", limit = 2).takeIf { it.size == 2 } ?: continue
      val (pkg, targetName) = rest.split("=", limit = 2).takeIf { it.size == 2 } ?: continue
      // The source module is looked up in the boot layer only, the target only in the given layer.
      val sourceModule = ModuleLayer.boot().findModule(source).orElse(null) ?: continue
      val target = layer.findModule(targetName).orElse(null) ?: continue
      val method = when (kind) {
        "add-opens" -> "addOpens"
        "add-exports" -> "addExports"
        else -> continue
      }
      // A failure is logged for that option alone and the loop goes on with the next one.
      runCatching {
        Class.forName("jdk.internal.module.Modules")
          .getMethod(method, Module::class.java, String::class.java, Module::class.java)
          .invoke(null, sourceModule, pkg, target)
      }.onFailure { logger.warn(it) { "could not apply $option" } }
    }
  }
}
