// Stand-in for the native certificates library, which is not published where this build can fetch
// it: it reads the certificates that this operating system trusts from its own certificate files.
package org.jetbrains.nativecerts

import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

object NativeTrustedCertificates {
  /**
   * Bundle files of the usual Linux and BSD layouts; the first one present is read.
   */
  private val bundleFiles = listOf(
    "/etc/ssl/certs/ca-certificates.crt",
    "/etc/pki/tls/certs/ca-bundle.crt",
    "/etc/ssl/ca-bundle.pem",
    "/etc/ssl/cert.pem",
  )

  @JvmStatic
  fun getCustomOsSpecificTrustedCertificates(): Collection<X509Certificate> {
    val bundle = bundleFiles.map { Path.of(it) }.firstOrNull { Files.isReadable(it) } ?: return emptyList()
    return Files.newInputStream(bundle).use { input ->
      CertificateFactory.getInstance("X.509").generateCertificates(input).filterIsInstance<X509Certificate>()
    }
  }
}
