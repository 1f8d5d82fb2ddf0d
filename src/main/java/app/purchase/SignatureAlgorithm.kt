package app.purchase

import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec

/**
 * Checks the signature of a purchase JWT (RS256 or ES256) with the backend's public key.
 */
object SignatureAlgorithm {

    /**
     * The backend's public key and this device's id, which a token's `did` claim must name.
     */
    class KeyHolder(val did: String, val publicKey: PublicKey)

    /**
     * Reads the public key (Base64, X.509) that the app was given; it makes none.
     */
    fun createKeyHolder(secret: String, keyId: String): KeyHolder {
        val spec = X509EncodedKeySpec(Base64.decode(secret, Base64.DEFAULT))
        val key = try {
            KeyFactory.getInstance("RSA").generatePublic(spec)
        } catch (e: Exception) {
            KeyFactory.getInstance("EC").generatePublic(spec)
        }
        return KeyHolder(keyId, key)
    }

    fun verify(publicKey: PublicKey, data: ByteArray, signature: ByteArray): Boolean {
        val verifier = if (publicKey is ECPublicKey) {
            Signature.getInstance("SHA256withECDSA")
        } else {
            Signature.getInstance("SHA256withRSA")
        }
        verifier.initVerify(publicKey)
        verifier.update(data)
        val sig = if (publicKey is ECPublicKey) toDer(signature) else signature
        return verifier.verify(sig)
    }

    /**
     * A JWT carries an EC signature as R||S; Java's verifier takes it DER-encoded.
     */
    private fun toDer(raw: ByteArray): ByteArray {
        val half = raw.size / 2
        val r = BigInteger(1, raw.copyOfRange(0, half)).toByteArray()
        val s = BigInteger(1, raw.copyOfRange(half, raw.size)).toByteArray()
        val body = byteArrayOf(0x02, r.size.toByte()) + r + byteArrayOf(0x02, s.size.toByte()) + s
        return byteArrayOf(0x30, body.size.toByte()) + body
    }
}
