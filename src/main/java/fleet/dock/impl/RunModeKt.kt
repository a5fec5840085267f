package fleet.dock.impl

private const val CALLER_FLAG = "--caller"

// Accepts both "--flag value" and "--flag=value"; the last occurrence wins.
internal fun List<String>.readFlag(flagName: String): String? =
  windowed(2, partialWindows = true).mapNotNull {
    // Partial windows let a bare flag as the last argument yield null instead of being skipped,
    // e.g. ["--caller"] gives null.
    when {
      it.first() == flagName -> it.getOrNull(1)
      // Splitting with limit 2 keeps any later "=" inside the value, so "--caller=a=b" yields
      // "a=b".
      it.first().startsWith("$flagName=") -> it.first().split("=", limit = 2).getOrNull(1)
      else -> null
    }
  }.lastOrNull()
