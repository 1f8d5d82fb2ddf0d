/*
 * Adapts OkHttp's TLS setup to the Android 10 SSLSockets API: it turns on session tickets, sets
 * the ALPN protocol list and reads back the negotiated protocol. It applies only on Android at API
 * level 29 or higher, which isSupported and buildIfSupported check.
 */
package b

import android.annotation.SuppressLint
import android.net.ssl.SSLSockets
import android.os.Build
import java.io.IOException
import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.SocketAdapter

@SuppressLint("NewApi")
internal class Android10SocketAdapter : SocketAdapter {
  override fun isSupported(): Boolean = Companion.isSupported()

  @SuppressLint("NewApi")
  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    val protocol = sslSocket.applicationProtocol

    return when (protocol) {
      // An empty protocol is treated as no protocol
      null, "" -> null
      else -> protocol
    }
  }

  @SuppressLint("NewApi")
  override fun configureTlsExtensions(
    sslSocketParameter: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>
  ) {
    try {
      SSLSockets.setUseSessionTickets(sslSocketParameter, true)
      val sslParameters = sslSocketParameter.sslParameters
      // Platform.alpnProtocolNames turns the Protocol list into ALPN names. The parameters are
      // read, changed and written back with setSSLParameters so that the new list takes effect.
      sslParameters.applicationProtocols =
        Platform.alpnProtocolNames(protocols).toTypedArray()
      sslSocketParameter.sslParameters = sslParameters
    } catch (e: IllegalArgumentException) {
      // An IllegalArgumentException from the platform is rethrown as an IOException, so callers
      // handle it as a connection failure.
      throw IOException("Android internal error", e)
    }
  }

  override fun matchesSocket(sslSocket: SSLSocket): Boolean {
    return SSLSockets.isSupportedSocket(sslSocket)
  }

  companion object {
    fun isSupported(): Boolean {
      return Platform.isAndroid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    fun buildIfSupported(): SocketAdapter? = if (isSupported()) Android10SocketAdapter() else null
  }
}
