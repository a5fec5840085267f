/*
 * Writes an address and a CSRF token to their own files on invoke, returning the token file's
 * path.
 */
package fleet.dock.impl

import java.nio.file.Files
import java.nio.file.Path

internal class WriteAddressAndCsrfToken(private val addressFile: Path,
                                                                     private val addressText: String,
                                                                     private val csrfTokenFile: Path,
                                                                     private val csrfToken: String) : () -> Path {
  override fun invoke(): Path {
    Files.writeString(addressFile, "$addressText\n")
    // Written second, so the token file is written only if the address write did not throw.
    return Files.writeString(csrfTokenFile, csrfToken)
  }
}
