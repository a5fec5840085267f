/*
 * Wraps a trust manager so that any failed client or server check is logged at debug level with
 * its auth type and the aliases of the chain's certificates, then rethrown unchanged; successful
 * checks and the accepted issuers pass straight through.
 */
package fleet.dock.impl.network

import fleet.util.logging.KLoggers
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

internal class LoggingTrustManager(val delegate: X509TrustManager) : X509TrustManager {
  override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    try {
      delegate.checkClientTrusted(chain, authType)
    }
    catch (t: Throwable) {
      // A null chain shows as the text null between the brackets, because the safe call yields
      // null and string concatenation prints it.
      logger.debug(t) { "checkClientTrusted failed for authType $authType chain: [\n" + chain?.joinToString(",\n") { alias(it) } + "\n]" }
      // Rethrowing the same Throwable leaves the delegate's verdict intact for the caller.
      throw t
    }
  }

  override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
    try {
      delegate.checkServerTrusted(chain, authType)
    }
    catch (t: Throwable) {
      logger.debug(t) { "checkServerTrusted failed for authType $authType chain: [\n" + chain?.joinToString(",\n") { alias(it) } + "\n]" }
      throw t
    }
  }

  override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers

  companion object {
    private val logger = KLoggers.logger(LoggingTrustManager::class)
  }
}
