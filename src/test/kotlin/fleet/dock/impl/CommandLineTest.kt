/*
 * Checks argument parsing: readFlag finds a flag's value in a list of arguments, and
 * RunMode.parseFrom picks the run mode from the first argument, with --caller supplying the caller
 * of a post-installation.
 */
package fleet.dock.impl

import fleet.dock.connectors.PostInstallationType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CommandLineTest {
  @Test
  fun `readFlag takes both forms, the last occurrence wins, and a bare flag has no value`() {
    assertEquals("a", listOf("--caller", "a").readFlag("--caller"))
    // Only the first '=' separates the flag from its value, so "--caller=a=b" yields "a=b".
    assertEquals("a=b", listOf("--caller=a=b").readFlag("--caller"))
    assertEquals("c", listOf("--caller", "a", "--caller=b", "--caller", "c").readFlag("--caller"))
    // A flag in last position with nothing after it gives null.
    assertNull(listOf("x", "--caller").readFlag("--caller"))
    // A longer flag that merely begins with the name does not match.
    assertNull(listOf("--callers", "a").readFlag("--caller"))
  }

  @Test
  fun `the first argument selects the run mode and unknown modes run the default`() {
    assertEquals(RunMode.PreUninstallation, RunMode.parseFrom(arrayOf("pre-uninstallation")))
    assertEquals(RunMode.GenerateAppCdsClassList, RunMode.parseFrom(arrayOf("generate-app-cds-class-list")))
    // "toolbox" maps to Caller.Toolbox, while "Toolbox" below becomes Caller.Unknown, so caller
    // names match case-sensitively.
    assertEquals(RunMode.PostInstallation(PostInstallationType.Required, Caller.Toolbox),
                 RunMode.parseFrom(arrayOf("post-installation", "--caller", "toolbox")))
    assertEquals(RunMode.PostInstallation(PostInstallationType.Optional, Caller.Unknown("Toolbox")),
                 RunMode.parseFrom(arrayOf("post-installation-optional", "--caller=Toolbox")))
    assertEquals(RunMode.PostInstallation(PostInstallationType.Required, Caller.Unspecified), RunMode.parseFrom(arrayOf("post-installation")))
    assertEquals(RunMode.Default, RunMode.parseFrom(arrayOf("post-install")))
    // A mode word in second place is ignored.
    assertEquals(RunMode.Default, RunMode.parseFrom(arrayOf("/some/path", "pre-uninstallation")))
    assertEquals(RunMode.Default, RunMode.parseFrom(emptyArray()))
  }
}
