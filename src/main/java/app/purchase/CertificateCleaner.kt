/*
 * Plugs Android's platform trust checks into OkHttp certificate chain cleaning. clean hands the
 * peer chain and hostname to X509TrustManagerExtensions, which returns the validated chain.
 * Equality depends only on which trust manager instance is wrapped.
 */
package app.purchase

import android.net.http.X509TrustManagerExtensions
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.CertificateChainCleaner

class CertificateCleaner(
    private val trustManager: X509TrustManager,
    private val extensions: X509TrustManagerExtensions
) : CertificateChainCleaner() {

    override fun clean(chain: List<Certificate>, hostname: String): List<Certificate> {
        @Suppress("UNCHECKED_CAST")
        val certificates = (chain as List<X509Certificate>).toTypedArray()
        try {
            // The result is the chain as validated by the platform, which may differ from the
            // chain the peer sent.
            return extensions.checkServerTrusted(certificates, "RSA", hostname)
        } catch (ce: CertificateException) {
            // A validation failure is turned into the exception type callers expect for an
            // unverified peer, with the original exception kept as its cause.
            val peerUnverifiedException = SSLPeerUnverifiedException(ce.message)
            peerUnverifiedException.initCause(ce)
            throw peerUnverifiedException
        }
    }

    override fun equals(other: Any?): Boolean {
        // This compares identity rather than content, and hashCode below uses the identity hash,
        // so the two stay consistent.
        return other is CertificateCleaner && other.trustManager === trustManager
    }

    override fun hashCode(): Int {
        return System.identityHashCode(trustManager)
    }

    companion object Factory {
        // Returns null when the trust manager can't be wrapped by X509TrustManagerExtensions.
        fun create(trustManager: X509TrustManager): CertificateCleaner? {
            val extensions = try {
                X509TrustManagerExtensions(trustManager)
            } catch (ignored: IllegalArgumentException) {
                null
            }
            return extensions?.let { CertificateCleaner(trustManager, it) }
        }
    }
}
