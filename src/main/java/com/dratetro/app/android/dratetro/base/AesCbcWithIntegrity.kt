package com.dratetro.app.android.dratetro.base

import android.util.Base64

import java.security.GeneralSecurityException
import java.security.SecureRandom

import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keys for AES-CBC encryption with an HMAC for integrity, derived from a password and a salt
 * (PBKDF2); their text form is the cache database's password.
 */
object AesCbcWithIntegrity {
    private const val AES_KEY_BITS = 256
    private const val HMAC_KEY_BITS = 256
    private const val SALT_BYTES = 16
    private const val ITERATIONS = 10000

    /** The encryption key and the integrity (HMAC) key. */
    class SecretKeys(val confidentialityKey: SecretKey, val integrityKey: SecretKey)

    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun generateSalt(): ByteArray = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }

    @JvmStatic
    fun saltString(salt: ByteArray): String = Base64.encodeToString(salt, Base64.NO_WRAP)

    /** The same password and salt always give the same keys. */
    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun generateKeyFromPassword(password: String, salt: String): SecretKeys {
        val spec = PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), ITERATIONS, AES_KEY_BITS + HMAC_KEY_BITS)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        return SecretKeys(
            SecretKeySpec(bytes.copyOfRange(0, AES_KEY_BITS / 8), "AES"),
            SecretKeySpec(bytes.copyOfRange(AES_KEY_BITS / 8, bytes.size), "HmacSHA256")
        )
    }

    /** "base64(encryption key):base64(integrity key)". */
    @JvmStatic
    fun keyString(keys: SecretKeys): String =
        Base64.encodeToString(keys.confidentialityKey.encoded, Base64.NO_WRAP) + ":" +
            Base64.encodeToString(keys.integrityKey.encoded, Base64.NO_WRAP)
}
