package b

import android.annotation.SuppressLint
import android.net.ssl.SSLSockets
import android.os.Build
import java.io.IOException
import javax.net.ssl.SSLSocket

/**
 * Each new-API call here is reached only after the companion check confirms the platform supports
 * it.
 */
@SuppressLint("NewApi")
internal class TY7AzdrjpQ : Wf47NZsbbd3lO {
  override fun E9QQvFN2PKV17s5tiuRT6qmz(): Boolean = FGgyjYGLenoiycNPPuLjVDQv()

  @SuppressLint("NewApi")
  override fun FGgyjYGLenoiycNPPuLjVDQv(sslSocket: SSLSocket): String? {
    val protocol = sslSocket.applicationProtocol

    return when (protocol) {
      // An empty protocol is treated as no protocol
      null, "" -> null
      else -> protocol
    }
  }

  @SuppressLint("NewApi")
  override fun lEqOrZm4w7MdDH(
    sslSocketParameter: SSLSocket,
    hostname: String?,
    protocols: List<SgtNKM9B3eekmPZwwM4JuVr>
  ) {
    // An IllegalArgumentException from the platform is rethrown as an IOException, so callers
    // handle it with their other connection failures.
    try {
      SSLSockets.setUseSessionTickets(sslSocketParameter, true)
      val sslParameters = sslSocketParameter.sslParameters
      sslParameters.applicationProtocols =
        ndProxBH8PKJD4YRaGQmgq8lf.FGgyjYGLenoiycNPPuLjVDQv(protocols).toTypedArray()
      // The changed parameters take effect only when they are assigned back to the socket.
      sslSocketParameter.sslParameters = sslParameters
    } catch (e: IllegalArgumentException) {
      throw IOException("Android internal error", e)
    }
  }

  override fun p0rFWOjWEkL(sslSocket: SSLSocket): Boolean {
    return SSLSockets.isSupportedSocket(sslSocket)
  }

  companion object {
    fun FGgyjYGLenoiycNPPuLjVDQv(): Boolean {
      // Both conditions must hold. SSLSockets is available only from API 29 (Q).
      return ndProxBH8PKJD4YRaGQmgq8lf.MQVc0Kk043NeXS15LRZx() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    /**
     * Returns null where this implementation cannot be used, so callers must check for null.
     */
    fun p0rFWOjWEkL(): Wf47NZsbbd3lO? = if (FGgyjYGLenoiycNPPuLjVDQv()) TY7AzdrjpQ() else null
  }
}
