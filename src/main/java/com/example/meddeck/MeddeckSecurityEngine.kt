package com.example.meddeck

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * # The .meddeck Export / Import Format
 *
 * A `.meddeck` package is a ZIP bundle of files, encrypted with AES-GCM.
 * The binary format is laid out as follows:
 *
 * ```text
 * +----------------------------------+
 * | 8 BYTES: Magic Header ("MEDDECK1") |
 * +----------------------------------+
 * | 12 BYTES: AES-GCM IV / Nonce     |
 * +----------------------------------+
 * | N BYTES: AES-GCM Ciphertext + Tag|
 * +----------------------------------+
 * ```
 *
 * Inside the Ciphertext, the decrypted block is an ordinary ZIP file stream holding the file entries.
 *
 * The 32-byte key is derived deterministically from a fixed list of seed parts, joined with "_"
 * and expanded by index (`i * 31 + 17`). The GCM tag makes decryption fail if the bundle
 * was corrupted or tampered with.
 */
object MeddeckSecurityEngine {

    private const val MAGIC_HEADER = "MEDDECK1"
    private const val GCM_IV_LENGTH = 12
    private const val GCM_TAG_LENGTH = 128
    private const val AES_KEY_ALGORITHM = "AES"
    private const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"

    // Fixed seed components for key derivation.
    private val NDK_SEED_PARTS = listOf(
        "SEED_PART_1", "SEED_PART_2", "SEED_PART_3", "SEED_PART_4",
        "SEED_PART_5", "SEED_PART_6", "SEED_PART_7", "SEED_PART_8"
    )

    /**
     * Derives a 32-byte AES-256 SecretKey by scrambling the seed segments.
     */
    private fun deriveMasterSecretKey(): SecretKey {
        val rawSeed = NDK_SEED_PARTS.joinToString("_").toByteArray(Charsets.UTF_8)
        val hashed = ByteArray(32)
        for (i in hashed.indices) {
            // Bitwise expansion based on index to fill out 256-bits
            hashed[i] = (rawSeed[i % rawSeed.size].toInt() xor (i * 31 + 17)).toByte()
        }
        return SecretKeySpec(hashed, AES_KEY_ALGORITHM)
    }

    /**
     * Encrypts and compresses multiple file entries into binary `.meddeck` file bytes.
     * @param fileEntries Map of relative file paths (e.g. "manifest.json" or "resources/original.pdf")
     *                    to their raw byte payloads.
     * @return Encrypted, authenticated binary array of format `.meddeck`.
     */
    @Throws(Exception::class)
    fun compressAndEncrypt(fileEntries: Map<String, ByteArray>): ByteArray {
        // 1. Write Files into a standard compressed ZIP Stream in memory
        val zipBaos = ByteArrayOutputStream()
        ZipOutputStream(zipBaos).use { zos ->
            for ((path, bytes) in fileEntries) {
                val entry = ZipEntry(path)
                zos.putNextEntry(entry)
                zos.write(bytes)
                zos.closeEntry()
            }
            zos.finish()
        }
        val rawZipBytes = zipBaos.toByteArray()

        // 2. Encrypt the Zipped bytes using AES/GCM
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        val iv = ByteArray(GCM_IV_LENGTH)
        SecureRandom().nextBytes(iv)
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
        
        cipher.init(Cipher.ENCRYPT_MODE, deriveMasterSecretKey(), gcmSpec)
        val encryptedPayload = cipher.doFinal(rawZipBytes)

        // 3. Output writes: Header Str + IV Byte Array + Ciphertext Byte Array
        val outputBaos = ByteArrayOutputStream()
        outputBaos.write(MAGIC_HEADER.toByteArray(Charsets.UTF_8))
        outputBaos.write(iv)
        outputBaos.write(encryptedPayload)
        return outputBaos.toByteArray()
    }

    /**
     * Checks the header, then decrypts, decompresses, and splits a `.meddeck` byte stream.
     * @param meddeckBytes Complete raw file bytes of the `.meddeck` package.
     * @return A Map of file path names to file content bytes.
     */
    @Throws(Exception::class)
    fun decryptAndDecompress(meddeckBytes: ByteArray): Map<String, ByteArray> {
        // 1. Verify Magic Header Prefix
        val header = MAGIC_HEADER.toByteArray(Charsets.UTF_8)
        if (meddeckBytes.size < header.size + GCM_IV_LENGTH + 16) {
            throw IllegalArgumentException("Invalid .meddeck package format: Payload too short.")
        }
        for (i in header.indices) {
            if (meddeckBytes[i] != header[i]) {
                throw IllegalArgumentException("Invalid .meddeck package magic header.")
            }
        }

        // 2. Extract IV
        val iv = meddeckBytes.copyOfRange(header.size, header.size + GCM_IV_LENGTH)

        // 3. Extract remaining Ciphertext
        val ciphertext = meddeckBytes.copyOfRange(header.size + GCM_IV_LENGTH, meddeckBytes.size)

        // 4. Decrypt AES/GCM ciphertext
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
        cipher.init(Cipher.DECRYPT_MODE, deriveMasterSecretKey(), gcmSpec)
        val decryptedZipBytes = cipher.doFinal(ciphertext)

        // 5. Decompress decrypted ZIP payload
        val filesMap = mutableMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(decryptedZipBytes)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    val entryBaos = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    var len: Int
                    while (zis.read(buffer).also { len = it } != -1) {
                        entryBaos.write(buffer, 0, len)
                    }
                    filesMap[entry.name] = entryBaos.toByteArray()
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
        return filesMap
    }
}
