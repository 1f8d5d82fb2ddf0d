/*
 * Checks which exception verifyToken raises for tokens with a wrong or absent device ID, a wrong
 * issuer, or a signature not made by the holder's key. Each token is built by hand from JSON text,
 * and the key pair is new on each run.
 */
package app.purchase

import android.app.Application
import android.util.Base64
import com.auth0.android.jwt.JWT
import dralalio.launcher.util.DIDException
import dralalio.launcher.util.SIException
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.security.KeyPairGenerator

/** A purchase counts only with the backend's JWT for this device: other tokens are refused. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TokenVerifierTest {

    private val holder = SignatureAlgorithm.KeyHolder(
        "this-device",
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public
    )

    /**
     * Joins header, payload and signature with dots; the default signature is a fixed string that
     * no key here produced.
     */
    private fun token(payload: String, signature: String = "c2lnbmF0dXJl"): JWT {
        fun encode(text: String) =
            Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return JWT(encode("""{"alg":"RS256","typ":"JWT"}""") + "." + encode(payload) + "." + signature)
    }

    @Test
    fun refusesOtherDeviceIssuerAndForgedSignature() {
        // This token's signature is also invalid, yet DIDException is expected, so the device ID
        // is checked before the signature.
        assertThrows(DIDException::class.java) {
            verifyToken(token("""{"did":"other-device","iss":"launcher-backend"}"""), holder)
        }
        assertThrows(DIDException::class.java) { verifyToken(token("""{"iss":"launcher-backend"}"""), holder) }
        assertThrows(SIException::class.java) {
            verifyToken(token("""{"did":"this-device","iss":"someone-else"}"""), holder)
        }
        assertThrows(SIException::class.java) {
            // Device and issuer both match here, so only the signature is left to fail.
            verifyToken(token("""{"did":"this-device","iss":"launcher-backend"}"""), holder)
        }
    }
}
