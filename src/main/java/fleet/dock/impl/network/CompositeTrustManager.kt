/*
 * Accepts a certificate chain if any one of several trust managers accepts it, trying them in list
 * order and stopping at the first success; the accepted issuers are all delegates' issuers
 * together, with duplicates kept.
 */
package fleet.dock.impl.network

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

internal class CompositeTrustManager(val delegates: List<X509TrustManager>) : X509TrustManager {
  override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    tryEach(delegates) { tm -> tm.checkClientTrusted(chain, authType) }
  }

  override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    tryEach(delegates) { tm -> tm.checkServerTrusted(chain, authType) }
  }

  override fun getAcceptedIssuers(): Array<X509Certificate> =
    delegates.flatMap { it.acceptedIssuers.toList() }.toTypedArray()

  companion object {
    private fun tryEach(tms: List<X509TrustManager>, body: (X509TrustManager) -> Unit) {
      tms.forEach { tm: X509TrustManager ->
        try {
          body(tm)
          // forEach is inline, so this returns from tryEach itself: the first delegate that does
          // not throw ends the check.
          return
        }
        catch (_: CertificateException) {
          //try next
        }
      }
      // Reached when every delegate rejected the chain or the list is empty; exceptions other than
      // CertificateException are not caught and escape at once.
      throw CertificateException("None of the delegates trusts this chain")
    }
  }
}
