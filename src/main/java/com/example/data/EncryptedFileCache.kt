/*
 * Stores byte payloads as AES-encrypted files in one of two app-private directories, chosen by
 * LibrarySource, and decrypts them back on demand. Every write and read derives the same key and
 * IV freshly, so a file written by one instance decrypts in another. Reads refresh a file's
 * modification time, and performTtlEviction deletes files whose last write or read is over 24
 * hours old. Workspace deletions can be vetoed by a caller-supplied predicate.
 */
package com.example.data

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds no state besides the Context. Every method recomputes its directory, key and cipher, so
 * instances need no setup or teardown.
 */
class EncryptedFileCache(private val context: Context) {

    companion object {
        private const val ALGORITHM = "AES/CBC/PKCS5Padding"
        private const val CACHE_DIR_CORE = "secure_core_cache"
        private const val CACHE_DIR_WORKSPACE = "secure_workspace_cache"
        private const val ONE_DAY_MS = 24L * 60 * 60 * 1000 // 24 hours TTL
        
        // Seed hashed with SHA-256 to derive the AES key
        private val KEY_SEED = "CACHE_KEY_SEED_PLACEHOLDER".toByteArray()
    }

    /**
     * SHA-256 always yields 32 bytes, so the resulting key is an AES-256 key regardless of the
     * seed's length.
     */
    private fun getSecretKey(): SecretKeySpec {
        val digest = MessageDigest.getInstance("SHA-256")
        val keyBytes = digest.digest(KEY_SEED)
        return SecretKeySpec(keyBytes, "AES")
    }

    /**
     * MD5 yields exactly 16 bytes, the AES block size that CBC needs for its IV, and hashing a
     * constant gives the identical IV on every call.
     */
    private fun getIv(): IvParameterSpec {
        val digest = MessageDigest.getInstance("MD5")
        val ivBytes = digest.digest("CORE_CACHE_IV_SALT".toByteArray())
        return IvParameterSpec(ivBytes)
    }

    fun getCacheDir(source: LibrarySource): File {
        // Any source other than CORE maps to the workspace directory.
        val dirName = if (source == LibrarySource.CORE) CACHE_DIR_CORE else CACHE_DIR_WORKSPACE
        val dir = File(context.filesDir, dirName)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun writeEncryptedFile(source: LibrarySource, fileName: String, data: ByteArray): File {
        val cacheDir = getCacheDir(source)
        // FileOutputStream truncates an existing file, so writing the same name replaces the
        // previous contents.
        val targetFile = File(cacheDir, "$fileName.enc")

        val keySpec = getSecretKey()
        val ivSpec = getIv()
        val cipher = Cipher.getInstance(ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)

        FileOutputStream(targetFile).use { out ->
            CipherOutputStream(out, cipher).use { cos ->
                cos.write(data)
                cos.flush()
            }
        }
        // Stamps the write time that eviction compares against the 24-hour threshold.
        targetFile.setLastModified(System.currentTimeMillis())
        return targetFile
    }

    fun readDecryptedFile(source: LibrarySource, fileName: String): ByteArray? {
        val cacheDir = getCacheDir(source)
        val targetFile = File(cacheDir, "$fileName.enc")
        // A missing file yields null rather than an exception.
        if (!targetFile.exists()) return null

        // Touching the file on read keeps it alive. For example, a file written at hour 0, read at
        // hour 20 and checked at hour 30 gets threshold 6 < 20, so it survives.
        targetFile.setLastModified(System.currentTimeMillis())

        val keySpec = getSecretKey()
        val ivSpec = getIv()
        val cipher = Cipher.getInstance(ALGORITHM)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

        return FileInputStream(targetFile).use { inputStream ->
            CipherInputStream(inputStream, cipher).use { cis ->
                cis.readBytes()
            }
        }
    }

    fun hasFile(source: LibrarySource, fileName: String): Boolean {
        val targetFile = File(getCacheDir(source), "$fileName.enc")
        // PKCS5 padding adds at least one byte, so any completed write is at least 16 bytes long.
        // A zero-length file therefore counts as absent.
        return targetFile.exists() && targetFile.length() > 0
    }

    fun performTtlEviction(isWorkspaceSafeToEvict: ((String) -> Boolean)? = null) {
        val threshold = System.currentTimeMillis() - ONE_DAY_MS
        
        // Strictly purge any CORE library files older than 24h
        val coreDir = getCacheDir(LibrarySource.CORE)
        coreDir.listFiles()?.forEach { file ->
            if (file.isFile && file.lastModified() < threshold) {
                file.delete()
            }
        }

        // Apply Workspace Safe-to-Evict rule
        val wsDir = getCacheDir(LibrarySource.WORKSPACE)
        wsDir.listFiles()?.forEach { file ->
            if (file.isFile && file.lastModified() < threshold) {
                // The callback receives the name without ".enc", which is the same string callers
                // passed as fileName.
                val curationId = file.name.removeSuffix(".enc")
                // With no callback, every stale workspace file is deleted. A false result keeps
                // the file indefinitely, however old it is.
                val isSafe = isWorkspaceSafeToEvict?.invoke(curationId) ?: true
                if (isSafe) {
                    file.delete()
                }
            }
        }
    }

    fun clearCache(source: LibrarySource) {
        val dir = getCacheDir(source)
        // Deletes the directory itself, and the next getCacheDir call recreates it empty.
        dir.deleteRecursively()
    }
}
