/*
 * Identifies the launching caller from a command-line flag value, keeping unrecognized names in
 * Unknown.
 */
package fleet.dock.impl

sealed class Caller {
    data object Toolbox : Caller()
    data object Unspecified : Caller()
    data class Unknown(val name: String) : Caller()

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Toolbox" becomes Unknown("Toolbox").
         */
        fun fromString(s: String): Caller =
            when (s) {
                "toolbox" -> Toolbox
                else -> Unknown(s)
            }

        /**
         * Falls back to Unspecified when readFlag returns null for CALLER_FLAG.
         */
        fun parseFrom(args: Array<String>): Caller {
            return args.toList().readFlag(CALLER_FLAG)?.let { fromString(it) } ?: Unspecified
        }
    }
}
