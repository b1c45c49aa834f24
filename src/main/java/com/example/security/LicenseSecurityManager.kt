package com.example.security

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

object LicenseSecurityManager {
    // Master Public Key (NIST P-256)
    const val MASTER_PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE5DkiHj1vHpyRHvwM4/GUk1hc6HS2Fgo0tzHO0ONZ1ilLju2QTx0mKKZhmS9EI4SDKCQn6SlXIML2j5F7FKRaFA=="

    // Fallback legacy salt
    private const val LEGACY_SALT = "LEGACY_SALT_PLACEHOLDER"
    private const val ECDSA_PREFIX = "MC1-"

    // Cached to avoid re-decoding the key on every call.
    @Volatile
    private var cachedPublicKey: PublicKey? = null

    private val publicKey: PublicKey?
        get() {
            cachedPublicKey?.let { return it }
            return try {
                val keyBytes = Base64.decode(MASTER_PUBLIC_KEY_B64, Base64.DEFAULT)
                val spec = X509EncodedKeySpec(keyBytes)
                val kf = KeyFactory.getInstance("EC")
                kf.generatePublic(spec).also { cachedPublicKey = it }
            } catch (e: Exception) {
                null
            }
        }

    /**
     * Normalized verification of activation key.
     * Returns:
     * Pair<Boolean, Boolean> where first is success/failure,
     * and second is true when the key was accepted by the legacy SHA-256 scheme.
     */
    fun verifyActivationKey(deviceId: String, inputKey: String): Pair<Boolean, Boolean> {
        if (inputKey.isBlank() || deviceId.isBlank()) {
            return Pair(false, false)
        }

        val normalizedDeviceId = normalizeDeviceId(deviceId)

        // 1. Thử mật mã ECDSA chữ ký số (P-256)
        val isEcdsaMatch = verifyEcdsaSignature(normalizedDeviceId, inputKey.trim())
        if (isEcdsaMatch) {
            return Pair(true, false)
        }

        // 2. Thử SHA-256 Legacy Hash cũ
        val isLegacyMatch = verifyLegacySha256(normalizedDeviceId, inputKey.trim())
        if (isLegacyMatch) {
            return Pair(true, true) // Flag that it used legacy or degraded security
        }

        return Pair(false, false)
    }

    fun verifyEcdsaSignature(normalizedDeviceId: String, inputKey: String): Boolean {
        val pubKey = publicKey ?: return false

        val cleanSignatureStr = if (inputKey.startsWith(ECDSA_PREFIX, ignoreCase = true)) {
            inputKey.substring(4)
        } else {
            inputKey
        }.trim().replace("\n", "").replace(" ", "")

        val signatureBytes = try {
            // thử decode bằng URL_SAFE (phòng trường hợp có '-' hoặc '_')
            Base64.decode(cleanSignatureStr, Base64.URL_SAFE or Base64.NO_WRAP)
        } catch (e: Exception) {
            try {
                Base64.decode(cleanSignatureStr, Base64.DEFAULT)
            } catch (e2: Exception) {
                return false
            }
        }

        if (signatureBytes.isEmpty()) return false

        return try {
            val ecdsa = Signature.getInstance("SHA256withECDSA")
            ecdsa.initVerify(pubKey)
            ecdsa.update(normalizedDeviceId.toByteArray(StandardCharsets.UTF_8))
            ecdsa.verify(signatureBytes)
        } catch (e: Exception) {
            false
        }
    }

    fun verifyLegacySha256(normalizedDeviceId: String, inputKey: String): Boolean {
        val expectedKey = generateLegacyKey(normalizedDeviceId)
        // normalize keys for comparison (no dashes, uppercase)
        val standardizedInput = inputKey.replace("-", "").trim().uppercase()
        val standardizedExpected = expectedKey.replace("-", "").uppercase()
        return standardizedInput == standardizedExpected
    }

    fun generateLegacyKey(deviceId: String): String {
        // First 12 hex digits of SHA-256(normalized id + salt), grouped as XXXX-XXXX-XXXX
        val rawId = normalizeDeviceId(deviceId)
        val input = rawId + LEGACY_SALT
        val md = MessageDigest.getInstance("SHA-256")
        val hashBytes = md.digest(input.toByteArray(StandardCharsets.UTF_8))
        val key = hashBytes.joinToString("") { "%02X".format(it) }.substring(0, 12)
        return "${key.substring(0, 4)}-${key.substring(4, 8)}-${key.substring(8, 12)}"
    }

    /**
     * Utility to sign deviceId with private key.
     */
    fun signDeviceId(deviceId: String, privateKeyB64: String): String? {
        return try {
            val privBytes = Base64.decode(privateKeyB64, Base64.DEFAULT)
            val spec = PKCS8EncodedKeySpec(privBytes)
            val kf = KeyFactory.getInstance("EC")
            val privateKey = kf.generatePrivate(spec)

            val normalizedDevId = normalizeDeviceId(deviceId)
            val ecdsa = Signature.getInstance("SHA256withECDSA")
            ecdsa.initSign(privateKey)
            ecdsa.update(normalizedDevId.toByteArray(StandardCharsets.UTF_8))
            val sigBytes = ecdsa.sign()
            val b64Signature = Base64.encodeToString(sigBytes, Base64.URL_SAFE or Base64.NO_WRAP)
            "$ECDSA_PREFIX${b64Signature.trim()}"
        } catch (e: Exception) {
            null
        }
    }

    fun normalizeDeviceId(devId: String): String {
        return devId.replace("-", "").trim().uppercase()
    }
}
