/*
 * An OkHttp Platform for Android 10 and above that hands per-socket TLS work to device-specific
 * socket adapters. For TLS extension setup and for reading the negotiated protocol, it uses the
 * first adapter whose matchesSocket accepts the socket. Cleartext checks go to the system
 * NetworkSecurityPolicy. Certificate chain cleaning uses CertificateCleaner.Factory when it
 * returns a cleaner, and otherwise the base Platform's cleaner. Callers get an instance through
 * buildIfSupported, which returns null on unsupported devices.
 */
package app.purchase

import android.annotation.SuppressLint
import android.os.Build
import android.security.NetworkSecurityPolicy
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import okhttp3.Protocol
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.Android10SocketAdapter
import okhttp3.internal.platform.android.AndroidSocketAdapter
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter
import okhttp3.internal.platform.android.ConscryptSocketAdapter
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import okhttp3.internal.tls.CertificateChainCleaner

class AndroidTlsPlatform : Platform() {

    // Only the adapters supported on this device are kept
    private val socketAdapters =
        listOfNotNull(
            Android10SocketAdapter.buildIfSupported(),
            DeferredSocketAdapter(AndroidSocketAdapter.playProviderFactory),
            DeferredSocketAdapter(ConscryptSocketAdapter.factory),
            DeferredSocketAdapter(BouncyCastleSocketAdapter.factory),
        ).filter(SocketAdapter::isSupported)

    /**
     * Adapters are tried in list order, so an earlier adapter that matches wins; if none matches,
     * the socket gets no TLS extensions configured.
     */
    override fun configureTlsExtensions(socket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        socketAdapters.firstOrNull { it.matchesSocket(socket) }
            ?.configureTlsExtensions(socket, hostname, protocols)
    }

    @SuppressLint("NewApi")
    override fun isCleartextTrafficPermitted(hostname: String): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
    }

    override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner {
        // A null from the factory means the inherited Platform cleaner is used.
        return CertificateCleaner.Factory.create(trustManager) ?: super.buildCertificateChainCleaner(trustManager)
    }

    override fun getSelectedProtocol(socket: SSLSocket): String? {
        // Returns null when no adapter matches the socket, the same as when no protocol was
        // negotiated.
        return socketAdapters.firstOrNull { it.matchesSocket(socket) }?.getSelectedProtocol(socket)
    }

    companion object {
        // Only available on Android API 29 and above
        val isSupported: Boolean =
            Platform.isAndroid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        fun buildIfSupported(): Platform? {
            return if (isSupported) AndroidTlsPlatform() else null
        }
    }
}
