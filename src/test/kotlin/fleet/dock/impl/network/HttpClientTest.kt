/*
 * Checks the dock's HTTPS trust and proxy handling. CompositeTrustManager accepts a server chain
 * that any one of its delegates trusts and refuses one that none trusts. createTrustManager
 * refuses an unknown self-signed certificate. A client built from proxy settings sends its
 * requests through the proxy they name. Certificates are made fresh for each test by the JDK's
 * keytool in a temporary directory.
 */
package fleet.dock.impl.network

import fleet.dock.serve
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class HttpClientTest {
  /**
   * A throwaway self-signed certificate, made by the JDK's keytool.
   */
  private fun certificate(dir: Path, name: String): X509Certificate {
    val store = dir.resolve("$name.p12")
    val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
    // Creates a PKCS12 store holding one RSA 2048 key pair under the given alias, whose
    // self-signed certificate has the subject CN=name.
    val process = ProcessBuilder(keytool, "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "secret",
                                 "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=$name", "-validity", "2")
      .redirectErrorStream(true).start()
    // A nonzero exit fails the test, with keytool's merged output as the message.
    assertEquals(0, process.waitFor(), process.inputStream.bufferedReader().readText())
    val keyStore = KeyStore.getInstance("PKCS12").apply { store.toFile().inputStream().use { load(it, "secret".toCharArray()) } }
    return keyStore.getCertificate(name) as X509Certificate
  }

  private fun trusting(certificate: X509Certificate): X509TrustManager {
    // load(null, null) initialises an empty store, so the given certificate is the only trust
    // anchor.
    val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("root", certificate) }
    // single() asserts that the default factory yields exactly one trust manager.
    return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
      .trustManagers.single() as X509TrustManager
  }

  @Test
  fun `a chain that one delegate trusts passes, one that none trusts is refused, also by the dock's trust manager`(@TempDir dir: Path) {
    val (a, b, stranger) = listOf("a", "b", "stranger").map { certificate(dir, it) }
    val composite = CompositeTrustManager(listOf(trusting(a), trusting(b)))
    // Only the second delegate trusts b, so passing shows that delegates after the first are
    // consulted.
    assertDoesNotThrow { composite.checkServerTrusted(arrayOf(b), "RSA") }
    assertThrows<CertificateException> { composite.checkServerTrusted(arrayOf(stranger), "RSA") }
    assertThrows<CertificateException> { (createTrustManager() as X509TrustManager).checkServerTrusted(arrayOf(stranger), "RSA") }
  }

  @Test
  fun `the client goes through the proxy that the proxy settings name`() {
    // A local server that answers every path with "proxied " and the path serves as the proxy.
    val proxy = serve { path -> "proxied $path" }
    try {
      val settings = mapOf("https_proxy" to "http://127.0.0.1:${proxy.address.port}")
      val api = HttpClientApi(createTrustManager()) { HttpProxyConfiguration.fromProxySettings(settings) }
      // Nothing on port 1 of localhost is expected to answer, so the expected body can only come
      // from the local server reached as the proxy, which sees the path /somewhere.
      val body = runBlocking { api.httpClient().use { it.get("http://localhost:1/somewhere").bodyAsText() } }
      assertEquals("proxied /somewhere", body)
    }
    finally {
      // The server is stopped in finally so that a failed assertion does not leave it running.
      proxy.stop(0)
    }
  }
}
