/*
 * Accepts a JWT only if its did claim matches the key holder's, its issuer is launcher-backend,
 * and its signature over header.payload verifies against the holder's public key. Any failure
 * throws, and on success the same JWT is returned.
 */
@file:JvmName("TokenVerifier")

package app.purchase

import android.util.Base64
import dralalio.launcher.util.DIDException
import dralalio.launcher.util.SIException
import com.auth0.android.jwt.JWT

fun verifyToken(jwt: JWT, holder: SignatureAlgorithm.KeyHolder): JWT {
    if (getDid(jwt) != holder.did) throw DIDException()

    if (jwt.issuer != "launcher-backend") {
        throw SIException("issuer invalid.")
    }

    // The signed part (header.payload) ends at the last '.'
    val rawPayload = jwt.toString().lastIndexOf('.')
    // A negative index means the token string has no '.', so there is no signed part to check.
    if (rawPayload < 0) {
        throw SIException("JWT invalid.")
    }

    // The signature is URL-safe Base64 without padding or line breaks, as JWT encodes it.
    // Malformed input is rethrown as SIException with the cause kept.
    val signature = try {
        Base64.decode(
            jwt.signature,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )
    } catch (e: IllegalArgumentException) {
        throw SIException(
            "Received bytes didn't correspond to a valid Base64 encoded string.",
            e
        )
    }

    val verificationResult = SignatureAlgorithm.verify(
        holder.publicKey,
        jwt.toString().substring(0, rawPayload).toByteArray(Charsets.UTF_8),
        signature
    )

    if (!verificationResult) {
        throw SIException("Signature verification failed.")
    }

    return jwt
}

fun getDid(jwt: JWT): String {
    return jwt.getClaim("did").asString() ?: throw DIDException()
}
