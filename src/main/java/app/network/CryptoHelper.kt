package app.network

import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Hashing, signing and encryption shared by the licence sync, the dashboard logins, the OTP
 * service, the MQTT command channel and the encrypted backup.
 */
object CryptoHelper {
    /** Shared strong random source (OTP codes, temporary passwords, GCM nonces). */
    @JvmField
    val random = SecureRandom()

    /** Signed MQTT commands older or newer than this (ms) are refused as replays. */
    private const val ENVELOPE_MAX_AGE_MS = 5 * 60 * 1000L

    private const val GCM_IV_BYTES = 12
    private const val GCM_TAG_BITS = 128

    fun sha256Hex(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).toHex()

    /** Operator passwords are stored as this hash and compared hash to hash at login. */
    fun hashPassword(password: String): String = sha256Hex("FH-PWD-v1:$password")

    /** The licence DNA: binds the licence to the router serial, the phone and the expiry. */
    fun fingerprint(serial: String, androidId: String, regCode: String, expiry: Long): String =
        sha256Hex("$serial|$androidId|$regCode|$expiry")

    /**
     * Checks a signed command envelope `{"payload": "<command JSON>", "ts": <ms>, "sig": "<hex>"}`
     * where sig = HMAC-SHA256(key, "<ts>.<payload>"). Returns the command, or null when the
     * envelope is malformed, the signature is wrong or the timestamp is outside the window.
     */
    fun verifyMqttEnvelope(payload: String, key: ByteArray): JSONObject? = try {
        val envelope = JSONObject(payload)
        val body = envelope.getString("payload")
        val ts = envelope.getLong("ts")
        val expected = hmacSha256(key, "$ts.$body").toHex()
        val given = envelope.getString("sig").lowercase()
        val fresh = Math.abs(System.currentTimeMillis() - ts) <= ENVELOPE_MAX_AGE_MS
        if (fresh && MessageDigest.isEqual(expected.toByteArray(), given.toByteArray())) JSONObject(body) else null
    } catch (e: Exception) {
        null
    }

    fun hmacSha256(key: ByteArray, data: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data.toByteArray(Charsets.UTF_8))
        }

    /** AES-256 key for the backup, so a restore needs the same router serial and code. */
    fun deriveBackupKey(serial: String, regCode: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest("FH-BACKUP-v1:$serial:$regCode".toByteArray(Charsets.UTF_8))

    /** AES-GCM; the output is the 12-byte nonce followed by the ciphertext and tag. */
    fun encryptAesGcm(plain: ByteArray, key: ByteArray): ByteArray {
        val iv = ByteArray(GCM_IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, iv))
        return iv + cipher.doFinal(plain)
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
