/*
 * Turns plaintext streams into GZIP-compressed AES/GCM ciphertext and back, and rebuilds a
 * workspace deck from such an archive. On write, a GZIP stream is wrapped around a cipher stream,
 * so data is compressed before it is encrypted; on read, the nesting is reversed.
 * unpackMedDeckArchive derives the key from the workspace id, decrypts the whole archive into
 * memory, then parses its JSON into questions and flashcards tied to that workspace. Both
 * directions must use the same key and IV, or decryption fails.
 */
package com.example.workspace.storage

import com.example.data.Flashcard
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object MedDeckStreamingEngine {

    private const val GCM_IV_LENGTH_BYTES = 12
    private const val GCM_TAG_LENGTH_BITS = 128
    private const val BUFFER_SIZE = 8192

    /**
     * Derives an AES-256 SecretKeySpec from the SHA-256 hash of the given seed.
     */
    fun deriveKey(keySeed: String): SecretKeySpec {
        val digest = MessageDigest.getInstance("SHA-256")
        // SHA-256 always yields 32 bytes, so the key is AES-256, and the same seed always gives
        // the same key.
        val hash = digest.digest(keySeed.toByteArray(Charsets.UTF_8))
        return SecretKeySpec(hash, "AES")
    }

    /**
     * Compresses the raw input stream using GZIP, and encrypts the resulting bytes
     * directly into the output stream using AES/GCM/NoPadding.
     */
    fun streamCompressAndEncrypt(
        plainInputStream: InputStream,
        encryptedOutputStream: OutputStream,
        key: SecretKeySpec,
        iv: ByteArray = ByteArray(GCM_IV_LENGTH_BYTES) { 1 } // Fixed IV; the archive format does not store one
    ) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        cipher.init(Cipher.ENCRYPT_MODE, key, spec)

        // The GZIP stream closes first and writes its trailer; the cipher stream then finishes the
        // cipher and appends the 128-bit authentication tag. Closing the cipher stream also closes
        // the caller's output stream.
        CipherOutputStream(encryptedOutputStream, cipher).use { cipherOut ->
            GZIPOutputStream(cipherOut).use { gzipOut ->
                val buffer = ByteArray(BUFFER_SIZE)
                var bytesRead: Int
                // read returns -1 only at end of input; each pass writes just the bytes actually
                // read, not the whole buffer.
                while (plainInputStream.read(buffer).also { bytesRead = it } != -1) {
                    gzipOut.write(buffer, 0, bytesRead)
                }
                gzipOut.flush()
            }
        }
    }

    /**
     * Decrypts the AES/GCM stream and decompresses the GZIP data into the output stream.
     */
    fun streamDecryptAndDecompress(
        encryptedInputStream: InputStream,
        plainOutputStream: OutputStream,
        key: SecretKeySpec,
        iv: ByteArray = ByteArray(GCM_IV_LENGTH_BYTES) { 1 }
    ) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)

        // GCM checks the authentication tag only once the cipher reaches the end of the
        // ciphertext, so a wrong key, IV or altered data is reported as an exception while reading
        // or closing.
        CipherInputStream(encryptedInputStream, cipher).use { cipherIn ->
            GZIPInputStream(cipherIn).use { gzipIn ->
                val buffer = ByteArray(BUFFER_SIZE)
                var bytesRead: Int
                while (gzipIn.read(buffer).also { bytesRead = it } != -1) {
                    plainOutputStream.write(buffer, 0, bytesRead)
                }
                plainOutputStream.flush()
            }
        }
    }

    /**
     * Decrypts and decompresses an archive keyed by the workspace id, then parses its JSON
     * into questions and flashcards for that workspace.
     */
    fun unpackMedDeckArchive(
        encryptedInputStream: InputStream,
        workspaceId: String
    ): UnpackedMedDeck {
        val key = deriveKey(workspaceId)
        val decompressedOut = ByteArrayOutputStream()

        // The whole decompressed payload is held in memory before parsing.
        streamDecryptAndDecompress(encryptedInputStream, decompressedOut, key)

        val decompressedJsonStr = decompressedOut.toString(Charsets.UTF_8.name())
        val root = JSONObject(decompressedJsonStr)

        // The top-level "title" wins, then "manifest.title", then "Imported Deck"; for
        // {"manifest":{"title":"Cardio"}} the result is "Cardio". The description follows the same
        // order with an empty default.
        val deckTitle = root.optString("title", root.optJSONObject("manifest")?.optString("title", "Imported Deck") ?: "Imported Deck")
        val deckDescription = root.optString("description", root.optJSONObject("manifest")?.optString("description", "") ?: "")

        // The archive's JSON is never read for materials, so this list is always empty.
        val materials = emptyList<WorkspaceMaterial>()

        val questionsList = ArrayList<WorkspaceQuestion>()
        val qArr = root.optJSONArray("questions") ?: JSONArray()
        for (i in 0 until qArr.length()) {
            // Entries that are not objects are skipped, but i still advances, so the fallback ids
            // and names follow array position: an entry at index 2 with no "id" gets id 3 and
            // "Question 3".
            val qObj = qArr.optJSONObject(i) ?: continue
            questionsList.add(
                WorkspaceQuestion(
                    materialName = qObj.optString("materialName", deckTitle),
                    id = qObj.optInt("id", i + 1),
                    workspaceId = workspaceId,
                    type = qObj.optString("type", "recall"),
                    sourceSection = qObj.optString("sourceSection", ""),
                    question = qObj.optString("question", "Question ${i + 1}"),
                    optionA = qObj.optString("optionA", "Option A"),
                    optionB = qObj.optString("optionB", "Option B"),
                    optionC = qObj.optString("optionC", "Option C"),
                    optionD = qObj.optString("optionD", "Option D"),
                    optionE = if (qObj.has("optionE")) qObj.optString("optionE") else null,
                    correctOption = qObj.optString("correctOption", "A"),
                    answer = qObj.optString("answer", "Answer"),
                    explanation = qObj.optString("explanation", ""),
                    tagsJson = qObj.optString("tagsJson", "[]")
                )
            )
        }

        val flashcardsList = ArrayList<Flashcard>()
        val fArr = root.optJSONArray("flashcards") ?: JSONArray()
        for (j in 0 until fArr.length()) {
            val fObj = fArr.optJSONObject(j) ?: continue
            flashcardsList.add(
                Flashcard(
                    id = fObj.optString("id", UUID.randomUUID().toString()),
                    workspaceId = workspaceId,
                    deckName = fObj.optString("deckName", deckTitle),
                    frontText = fObj.optString("frontText", "Prompt"),
                    backText = fObj.optString("backText", "Answer"),
                    tagsJson = fObj.optString("tagsJson", "[]")
                )
            )
        }

        return UnpackedMedDeck(
            title = deckTitle!!,
            description = deckDescription!!,
            materials = materials,
            questions = questionsList,
            flashcards = flashcardsList
        )
    }
}
