/*
 * Builds the trust manager used for TLS by combining the runtime's default trust store with
 * certificates the operating system reports as custom-trusted, so either source can accept a
 * chain, and wraps the result so failed checks are logged. The OS certificates are loaded into an
 * empty in-memory key store keyed by alias, and trustManager pulls the single X509TrustManager a
 * factory yields for a store.
 */
package fleet.dock.impl.network

import fleet.tracing.span
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.jetbrains.nativecerts.NativeTrustedCertificates

private val logger: KLogger by lazy { KLoggers.logger {} }

fun createTrustManager(): TrustManager {
  // A null key store makes the factory use the runtime's default trust store.
  val javaRuntimeDefaultTrustManager = trustManager(null)
  val trustedRoots = span("loading custom os certificates") {
    val certificates = NativeTrustedCertificates.getCustomOsSpecificTrustedCertificates()
    logger.debug { "Loaded custom os certificates: ${certificates.joinToString { alias(it) }}" }
    certificates
  }
  val operatingSystemTrustManager = trustManager(keyStore(trustedRoots))
  // The runtime default is listed first, so it is consulted before the OS roots; the logging
  // wrapper sees only the composite's final outcome.
  return LoggingTrustManager(CompositeTrustManager(listOf(
    javaRuntimeDefaultTrustManager,
    operatingSystemTrustManager)))
}

private fun keyStore(certificates: Collection<X509Certificate>): KeyStore =
  KeyStore.getInstance(KeyStore.getDefaultType()).apply {
    // A key store must be loaded before entries can be set; loading with nulls gives an empty
    // store.
    load(null, null)
    // Certificates with equal subject and serial share an alias, so a later one replaces the
    // earlier entry.
    certificates.forEach { certificate ->
      setCertificateEntry(alias(certificate), certificate)
    }
  }

/**
 * Subject name plus serial in hex, so serial 255 gives ff; used both as the key store alias and in
 * log output.
 */
internal fun alias(certificate: X509Certificate): String =
  "[${certificate.subjectX500Principal}, ${certificate.serialNumber.toString(16)}]"

private fun trustManager(ks: KeyStore?): X509TrustManager {
  val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
  tmf.init(ks)
  val tms: Array<TrustManager> = tmf.trustManagers
  val managers = tms.filterIsInstance<X509TrustManager>()
  // At most one X509TrustManager is allowed here; zero is rejected on the next line.
  require(managers.size <= 1) { "Collection contains more than one matching element: ${managers[0]}, ${managers[1]} Unable to create X509TrustManager from keystore: more than one X509TrustManager instance returned: ${tms.joinToString()}" }
  return managers.singleOrNull() ?: error("Unable to create X509TrustManager from keystore: no X509TrustManager instances returned, only ${tms.joinToString()}")
}
