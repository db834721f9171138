package co.lorrenor.app.data

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fallback discovery of base URLs. Each rescue host serves a sealed packet at
 * a path derived from the host name with a keyed HMAC (see [pathFor]).
 *
 * Blob format: base64url(nonce[12] || AES-GCM ciphertext+tag) under
 * Vault.sealKey. It decrypts to JSON { "d": <payload string>, "s": <std-b64 sig> },
 * where 's' is SHA256withECDSA over the UTF-8 bytes of 'd', verified with
 * Vault.publicKey. The payload carries "e" (expiry), "t" (issued at),
 * "b" (https bases) and "x" (further rescue hosts).
 */
object RescueChannel {

    data class Packet(
        val issuedAt: Long,
        val expiresAt: Long,
        val bases: List<String>,
        val rescueHosts: List<String>,
    )

    // Packets stay usable this long past their expiry.
    private const val GRACE_SECONDS = 172_800L
    @Volatile
    private var lastAttemptAt = 0L
    private const val MIN_INTERVAL_MS = 90_000L

    /**
     * Decrypts, verifies and time-checks a packet blob; null if any step fails.
     */
    fun open(
        blob: String,
        sealKey: ByteArray = Vault.sealKey,
        publicKey: ByteArray = Vault.publicKey,
        nowSeconds: Long = System.currentTimeMillis() / 1000,
    ): Packet? = try {
        val packet = b64url(blob.trim())
        // A 12-byte nonce plus a 16-byte GCM tag is 28 bytes, so this demands at least 2 bytes of
        // ciphertext before decrypting.
        if (packet.size < 30) {
            null
        } else {
            val plain = Cipher.getInstance("AES/GCM/NoPadding").run {
                init(
                    Cipher.DECRYPT_MODE, SecretKeySpec(sealKey, "AES"),
                    GCMParameterSpec(128, packet.copyOfRange(0, 12)),
                )
                // doFinal checks the tag and throws if the blob or key is wrong; the catch below
                // turns that into null.
                doFinal(packet.copyOfRange(12, packet.size))
            }
            val envelope = Json.parseToJsonElement(String(plain, Charsets.UTF_8)).jsonObject
            val content = envelope["d"]?.jsonPrimitive?.contentOrNull ?: return null
            val sig = b64std(envelope["s"]?.jsonPrimitive?.contentOrNull ?: return null)
            val verifier = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey)))
                // The signature covers the exact UTF-8 text of 'd', so it is checked before 'd' is
                // parsed.
                update(content.toByteArray(Charsets.UTF_8))
            }
            if (!verifier.verify(sig)) {
                null
            } else {
                val d = Json.parseToJsonElement(content).jsonObject
                val expires = d["e"]?.jsonPrimitive?.longOrNull ?: return null
                // With expiry 1000 the packet is accepted until nowSeconds 173800, two days later.
                if (expires + GRACE_SECONDS < nowSeconds) {
                    null
                } else {
                    // A missing "t" becomes 0. Bases keep only https entries without a trailing
                    // slash, and hosts are lowercased to match how pathFor normalizes them.
                    Packet(
                        issuedAt = d["t"]?.jsonPrimitive?.longOrNull ?: 0,
                        expiresAt = expires,
                        bases = d["b"]?.jsonArray
                            ?.mapNotNull { it.jsonPrimitive.contentOrNull?.trim()?.trimEnd('/') }
                            ?.filter { it.startsWith("https://") }
                            .orEmpty(),
                        rescueHosts = d["x"]?.jsonArray
                            ?.mapNotNull { it.jsonPrimitive.contentOrNull?.trim()?.lowercase(Locale.ROOT) }
                            ?.filter(String::isNotBlank)
                            .orEmpty(),
                    )
                }
            }
        }
    } catch (e: Throwable) {
        // Any failure, including bad base64, bad JSON or a bad key, gives null rather than an
        // exception.
        null
    }

    fun pathFor(host: String, salt: ByteArray = Vault.pathSalt): String {
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(salt, "HmacSHA256"))
        }
        // The path is "/" plus the first 24 hex characters, which is the first 12 bytes of the
        // HMAC.
        return "/" + mac.doFinal(host.trim().lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .substring(0, 24)
    }

    fun recover(resolver: DomainResolver): Boolean {
        synchronized(this) {
            val now = System.currentTimeMillis()
            // The timestamp is set before any network work, so callers within 90 seconds get false
            // even if this attempt fails.
            if (now - lastAttemptAt < MIN_INTERVAL_MS) return false
            lastAttemptAt = now
        }
        val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
        resolver.rescueHosts().forEach { host ->
            val blob = runCatching {
                client.newCall(Request.Builder().url("https://$host${pathFor(host)}").build())
                    .execute().use { response ->
                        if (response.code == 200) response.body?.string() else null
                    }
            }.getOrNull() ?: return@forEach
            val packet = open(blob) ?: return@forEach
            // The first packet the resolver accepts ends the loop, and rejected ones fall through
            // to the next host.
            if (resolver.acceptPacket(packet)) return true
        }
        return false
    }

    private fun b64url(input: String): ByteArray =
        b64std(input.replace('-', '+').replace('_', '/'))

    private fun b64std(input: String): ByteArray {
        val clean = input.filter { !it.isWhitespace() && it != '=' }
        val out = ByteArrayOutputStream(clean.length * 3 / 4)
        var buffer = 0
        var bitCount = 0
        for (c in clean) {
            val value = when (c.code) {
                in 'A'.code..'Z'.code -> c.code - 'A'.code
                in 'a'.code..'z'.code -> c.code - 'a'.code + 26
                in '0'.code..'9'.code -> c.code - '0'.code + 52
                '+'.code -> 62
                '/'.code -> 63
                else -> throw IllegalArgumentException("bad base64")
            }
            // Old bits shift out of the Int, but only the low bits still pending are ever read.
            buffer = (buffer shl 6) or value
            bitCount += 6
            if (bitCount >= 8) {
                bitCount -= 8
                // For "TWE", T and W give 0x4D and then E gives 0x61. Fewer than 8 leftover bits
                // are dropped.
                out.write((buffer shr bitCount) and 0xFF)
            }
        }
        return out.toByteArray()
    }
}
