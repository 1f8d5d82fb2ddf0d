package app.purchase

import android.annotation.SuppressLint
import android.os.Build
import android.security.NetworkSecurityPolicy
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

class AndroidTlsPlatform : TlsPlatform() {

    // Only the adapters supported on this device are kept
    private val socketAdapters =
        CollectionUtils.listOf(
            Android10SocketAdapter.buildIfSupported(),
            SocketAdapterFactory(DefaultSocketAdapter.factory()),
            SocketAdapterFactory(ConscryptSocketAdapter.factory()),
            SocketAdapterFactory(AlternateSocketAdapter.factory()),
        ).filter(SocketAdapter::isSupported)

    override fun configureTls(socket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        // The first adapter that matches the socket wins, so list order sets priority; if none
        // matches, the socket is left unconfigured.
        socketAdapters.firstOrNull { it.matchesSocket(socket) }
            ?.configureTlsExtensions(socket, hostname, protocols)
    }

    /**
     * buildIfSupported creates this platform only on API 29 and above, which is above the level
     * the per-host cleartext check needs.
     */
    @SuppressLint("NewApi")
    override fun isCleartextTrafficPermitted2(hostname: String): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
    }

    override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner {
        // Falls back to the base cleaner when the factory returns null.
        return CertificateCleaner.FACTORY.create(trustManager) ?: super.buildCertificateChainCleaner(trustManager)
    }

    override fun getSelectedProtocol(socket: SSLSocket): String? {
        // Null when no adapter matches the socket.
        return socketAdapters.firstOrNull { it.matchesSocket(socket) }?.getSelectedProtocol(socket)
    }

    companion object {
        // Only available on Android API 29 and above
        val isSupported: Boolean =
            TlsPlatform.isAndroid() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        fun buildIfSupported(): TlsPlatform? {
            return if (isSupported) AndroidTlsPlatform() else null
        }
    }
}
