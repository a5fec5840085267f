/*
 * Classifies the running OS once, when the object is first used, by the lowercase prefix of
 * os.name; a name that matches no prefix gives Unknown.
 */
package fleet.util.os

object Os {
  enum class Type { Linux, Windows, MacOS, Unknown }

  val type: Type = System.getProperty("os.name").lowercase().let { name ->
    when {
      name.startsWith("linux") -> Type.Linux
      name.startsWith("windows") -> Type.Windows
      name.startsWith("mac") -> Type.MacOS
      else -> Type.Unknown
    }
  }

  fun isMac(): Boolean = type == Type.MacOS
}
