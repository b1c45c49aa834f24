/*
 * Turns selected study materials, their questions and their text-chunk embeddings into one
 * encrypted package, and turns such a package back into local records. Export reads the three
 * record sets from QuizRepository and RagDao and keeps rows whose material name is in the caller's
 * list. It writes each set as a pretty-printed JSON array next to a manifest, then passes the
 * name-to-bytes map to MeddeckSecurityEngine. Import rebuilds that map and parses the same entry
 * names. It inserts materials first, so their new names are known before the questions and
 * embeddings that point at them are written. Both directions run on the IO dispatcher and throw at
 * once unless isPaidInCloud is true.
 */
package com.example.meddeck

import android.content.Context
import android.util.Log
import com.example.data.EncryptedFileCache
import com.example.data.QuizRepository
import com.example.data.WorkspaceQuestion
import com.example.rag.RagDao
import com.example.rag.WorkspaceEmbeddingEntity
import com.example.sync.WirelessSyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Keeps no state between calls; every export or import works directly against the injected
 * repository and DAO.
 */
class MeddeckEngine(
    private val context: Context,
    private val repository: QuizRepository,
    private val ragDao: RagDao,
    private val encryptedCache: EncryptedFileCache
) {
    companion object {
        private const val TAG = "MeddeckEngine"
    }

    /**
     * Packs the selected workspace materials, questions and embeddings into an encrypted .meddeck package.
     */
    suspend fun exportMeddeckPackage(
        selectedMaterialNames: List<String>,
        isPaidInCloud: Boolean,
        senderUserId: String = "User"
    ): ByteArray = withContext(Dispatchers.IO) {
        // The license flag is checked before any database read, so a refused export reads nothing
        // and throws MeddeckPaywallException.
        if (!isPaidInCloud) {
            throw MeddeckPaywallException("Active MBBS License required to export .meddeck packages.")
        }

        // 1. Gather selected database content
        val allMaterials = repository.getAllWorkspaceMaterials()
        // Matching is exact string membership on materialName; an empty selection still yields a
        // package with a manifest, zero counts and empty arrays.
        val materials = allMaterials.filter { it.materialName in selectedMaterialNames }

        val allQuestions = repository.getAllWorkspaceQuestions()
        val questions = allQuestions.filter { it.materialName in selectedMaterialNames }

        // Embeddings are filtered by material name, as the other two sets are, so a chunk travels
        // with its selected material whatever its questionId is.
        val allEmbeddings = ragDao.getAllWorkspaceEmbeddings()
        val embeddings = allEmbeddings.filter { it.materialName in selectedMaterialNames }

        // No attached files are packed at the moment
        val attachedFiles = emptyMap<String, ByteArray>()

        // 2. Build Manifest
        val manifest = MeddeckManifest(
            1,
            exportTimestamp = System.currentTimeMillis(),
            senderDeviceName = WirelessSyncManager.getDeviceName(),
            senderUserId = senderUserId,
            materialCount = materials.size,
            questionCount = questions.size,
            resourceCount = 0,
            embeddingCount = embeddings.size
        )

        // 3. Serialize components into JSON strings
        val questionsJson = JSONArray().apply {
            questions.forEach { q ->
                val qObj = JSONObject()
                qObj.put("materialName", q.materialName)
                qObj.put("id", q.id)
                qObj.put("type", q.type)
                qObj.put("question", q.question)
                qObj.put("optionA", q.optionA)
                qObj.put("optionB", q.optionB)
                qObj.put("optionC", q.optionC)
                qObj.put("optionD", q.optionD)
                // A null optionE is written as an empty string, so import reads it back as ""
                // rather than null.
                qObj.put("optionE", q.optionE ?: "")
                // org.json's put removes the key when the value is null, so a null optionF is
                // absent from the JSON and import's optString returns its null fallback.
                qObj.put("optionF", q.optionF)
                qObj.put("correctOption", q.correctOption)
                qObj.put("answer", q.answer)
                qObj.put("explanation", q.explanation)
                qObj.put("studyStatus", q.studyStatus)
                put(qObj)
            }
        }

        val materialsJson = JSONArray().apply {
            materials.forEach { m ->
                val mObj = JSONObject()
                mObj.put("materialName", m.materialName)
                mObj.put("subject", m.subject)
                mObj.put("isPastQuestion", m.isPastQuestion)
                mObj.put("studyText", m.studyText)
                mObj.put("createdAt", m.createdAt)
                put(mObj)
            }
        }

        val embeddingsJson = JSONArray().apply {
            embeddings.forEach { emb ->
                val eObj = JSONObject()
                eObj.put("id", emb.id)
                eObj.put("materialName", emb.materialName)
                // -1 marks a missing questionId in the JSON; import maps -1 back to null.
                eObj.put("questionId", emb.questionId ?: -1)
                eObj.put("chunkIndex", emb.chunkIndex)
                eObj.put("chunkText", emb.chunkText)
                eObj.put("contentHash", emb.contentHash)
                eObj.put("embeddingValues", emb.embeddingValues)
                put(eObj)
            }
        }

        // 4. Supply entries map to Compression Engine
        val entriesMap = mutableMapOf<String, ByteArray>()
        // toString(2) indents with two spaces; these entry names are the keys import looks up, so
        // both sides must use the same names.
        entriesMap["manifest.json"] = manifest.toJson().toString(2).toByteArray(Charsets.UTF_8)
        entriesMap["materials.json"] = materialsJson.toString(2).toByteArray(Charsets.UTF_8)
        entriesMap["questions.json"] = questionsJson.toString(2).toByteArray(Charsets.UTF_8)
        // resources.json is always an empty array, matching resourceCount = 0 in the manifest;
        // import never reads it.
        entriesMap["resources.json"] = JSONArray().toString().toByteArray(Charsets.UTF_8)
        entriesMap["embeddings.json"] = embeddingsJson.toString(2).toByteArray(Charsets.UTF_8)

        // attachedFiles is empty, so this adds nothing; a file keyed like one of the JSON entries
        // would replace that entry.
        entriesMap.putAll(attachedFiles)

        // 5. Compress and encrypt
        MeddeckSecurityEngine.compressAndEncrypt(entriesMap)
    }

    /**
     * De-encrypt and de-compress the .meddeck payload, inserting records locally, filed under
     * [workspaceId] (a bought deck's own workspace).
     */
    suspend fun importMeddeckPackage(
        meddeckBytes: ByteArray,
        isPaidInCloud: Boolean,
        workspaceId: String = "user_vault_personal"
    ): MeddeckImportResult = withContext(Dispatchers.IO) {
        // Same license gate as export, checked before the payload is decrypted.
        if (!isPaidInCloud) {
            throw MeddeckPaywallException("Active MBBS License required to unpack and import .meddeck packages.")
        }

        // 1. De-encrypt and decompress
        val payloadMap = try {
            // Any failure here, such as a wrong key or damaged bytes, is logged with its cause and
            // rethrown as IllegalArgumentException with a fixed message.
            MeddeckSecurityEngine.decryptAndDecompress(meddeckBytes)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decrypt .meddeck package", e)
            throw IllegalArgumentException("Could not decrypt .meddeck file: Invalid key or corrupted payload.")
        }

        // Only the manifest is required; it supplies the sender name used for renaming.
        val manifestBytes = payloadMap["manifest.json"] ?: throw IllegalArgumentException("Corrupted .meddeck: Missing manifest.json")
        val manifest = MeddeckManifest.fromJson(String(manifestBytes, Charsets.UTF_8))

        // A missing entry becomes "[]", so a package without questions or embeddings imports only
        // what it contains.
        val materialsJsonStr = payloadMap["materials.json"]?.let { String(it, Charsets.UTF_8) } ?: "[]"
        val questionsJsonStr = payloadMap["questions.json"]?.let { String(it, Charsets.UTF_8) } ?: "[]"
        val embeddingsJsonStr = payloadMap["embeddings.json"]?.let { String(it, Charsets.UTF_8) } ?: "[]"

        // Malformed JSON throws JSONException here, before anything is inserted.
        val materialsArr = JSONArray(materialsJsonStr)
        val questionsArr = JSONArray(questionsJsonStr)
        val embeddingsArr = JSONArray(embeddingsJsonStr)

        // 2. Insert with Name Conflict Resolution
        var matCount = 0
        var qCount = 0
        var embCount = 0

        // A single timestamp is shared by every imported chunk's createdAt and lastModifiedAt and
        // by the result.
        val receivedDate = System.currentTimeMillis()
        // Example: sender device "DeviceX" gives the suffix " (Shared by DeviceX)", so material
        // "Anatomy" is stored as "Anatomy (Shared by DeviceX)".
        val sharedNameSuffix = " (Shared by ${manifest.senderDeviceName})"
        // Maps each package material name to its stored name so questions and embeddings follow
        // their material's rename; only the materials loop fills it, so that loop must run first.
        val nameRemapper = mutableMapOf<String, String>()
        val subjectsSet = mutableSetOf<String>()

        // Insert Materials
        for (i in 0 until materialsArr.length()) {
            val mObj = materialsArr.getJSONObject(i)
            val originalName = mObj.getString("materialName")
            // A name that already contains "Shared by" is kept, so re-sharing an imported deck
            // does not add a second suffix.
            val newName = if (originalName.contains("Shared by")) originalName else originalName + sharedNameSuffix
            
            nameRemapper[originalName] = newName
            // A missing, blank or whitespace-only subject becomes "General Medicine"; the set
            // keeps each subject once for the result.
            val subj = mObj.optString("subject", "General Medicine").trim().ifBlank { "General Medicine" }
            subjectsSet.add(subj)
            
            // A missing isPastQuestion defaults to true, and a missing studyText to an empty
            // string.
            val isPastQuestion = mObj.optBoolean("isPastQuestion", true)
            val text = mObj.optString("studyText", "")

            // Rows are inserted one at a time, so a later entry missing a required field makes
            // getString throw after earlier rows are already stored.
            repository.createWorkspaceMaterial(
                materialName = newName,
                subject = subj,
                isPastQuestion = isPastQuestion,
                studyText = text,
                workspaceId = workspaceId
            )
            matCount++
        }

        // Insert Questions
        for (i in 0 until questionsArr.length()) {
            val qObj = questionsArr.getJSONObject(i)
            val originalMatName = qObj.getString("materialName")
            // When the material is not in this package, the suffix is appended with no "Shared by"
            // check, so "X (Shared by A)" from sender B becomes "X (Shared by A) (Shared by B)".
            val targetMatName = nameRemapper[originalMatName] ?: "$originalMatName$sharedNameSuffix"

            // id falls back to the entry's 1-based position, so the third entry without an id gets
            // 3; question is read with getString and is therefore required.
            val qItem = WorkspaceQuestion(
                materialName = targetMatName,
                id = qObj.optInt("id", i + 1),
                workspaceId = workspaceId,
                type = qObj.optString("type", "recall"),
                question = qObj.getString("question"),
                optionA = qObj.optString("optionA", ""),
                optionB = qObj.optString("optionB", ""),
                optionC = qObj.optString("optionC", ""),
                optionD = qObj.optString("optionD", ""),
                optionE = qObj.optString("optionE", null),
                optionF = qObj.optString("optionF", null),
                correctOption = qObj.optString("correctOption", "A"),
                answer = qObj.optString("answer", ""),
                explanation = qObj.optString("explanation", "")
            )
            repository.addWorkspaceQuestion(qItem)
            qCount++
        }

        // Insert Embeddings
        for (i in 0 until embeddingsArr.length()) {
            val eObj = embeddingsArr.getJSONObject(i)
            val originalMatName = eObj.getString("materialName")
            val targetMatName = nameRemapper[originalMatName] ?: "$originalMatName$sharedNameSuffix"
            
            // A fresh UUID replaces the exported id, and a questionId that is -1 or missing is
            // stored as null.
            val emb = WorkspaceEmbeddingEntity(
                id = UUID.randomUUID().toString(),
                materialName = targetMatName,
                questionId = if (eObj.has("questionId") && eObj.getInt("questionId") != -1) eObj.getInt("questionId") else null,
                chunkIndex = eObj.optInt("chunkIndex", 0),
                chunkText = eObj.optString("chunkText", ""),
                contentHash = eObj.optString("contentHash", ""),
                embeddingValues = eObj.optString("embeddingValues", ""),
                createdAt = receivedDate,
                lastModifiedAt = receivedDate
            )
            ragDao.insertWorkspaceEmbedding(emb)
            embCount++
        }

        // Counts equal the number of array entries processed, because every entry is inserted.
        // importedFilesCount is always 0.
        MeddeckImportResult(
            importedMaterialsCount = matCount,
            importedQuestionsCount = qCount,
            importedEmbeddingsCount = embCount,
            importedFilesCount = 0,
            originSender = manifest.senderDeviceName,
            importedSubjectNames = subjectsSet.toList(),
            importTimestamp = receivedDate
        )
    }
}
