package com.example.rag.semantic

import android.util.Log
import com.example.rag.CoreEmbeddingEntity
import com.example.rag.RagDao
import java.io.File
import java.util.Locale

/**
 * Persists pre-computed embedding vectors read from question-bank vector JSON
 * files into the Room core embedding rows.
 *
 * Per bank:
 *  a. Build question vector rows (chunkIndex = 0).
 *  b. Build the material vector row (chunkIndex = -1).
 *  c. Build one row per section vector (chunkIndex = -2).
 *  d. Delete the bank's old vectors, then insert the new rows in chunks.
 */
internal object BankVectorIngestor {

    private const val TAG = "BankVectorIngestor"

    /** Stable key prefix so a bank's material vector row id is deterministic. */
    const val MATERIAL_VECTOR_PREFIX = "core_mat_"

    /** Section vector row id: core_mat_{name}#s{index} */
    const val SECTION_SEPARATOR = "#s"

    /**
     * Ingest one bank's vectors. Returns the number of vector rows written.
     * Safe to call repeatedly for the same bank — old rows are replaced.
     */
    suspend fun ingest(ragDao: RagDao, json: String, dimension: Int): Int {
        // A null extraction returns 0 before anything is deleted, so the bank's existing rows stay
        // in place.
        val extracted = EmbeddedVectorExtractor.extract(json, dimension) ?: return 0
        val material = extracted.materialName

        // Sized for every question row, at most one material row and one row per section, so the
        // list never has to grow.
        val entities = ArrayList<CoreEmbeddingEntity>(
            extracted.questionVectors.size + 1 + extracted.sectionQueryVectors.size
        )

        // (a) Question vectors — chunkIndex = 0
        extracted.questionVectors.forEach { vector ->
            entities += CoreEmbeddingEntity(
                id = "core_q_${material}_${vector.questionId}",
                materialName = material,
                questionId = vector.questionId,
                chunkIndex = 0,
                chunkText = vector.searchableText,
                contentHash = vector.contentHash.ifBlank { vector.searchableText.hashCode().toString() },
                embeddingValues = serialize(vector.vector)
            )
        }

        // (b) Material embedding — chunkIndex = -1
        extracted.materialQueryVector?.let { vec ->
            entities += CoreEmbeddingEntity(
                id = "$MATERIAL_VECTOR_PREFIX$material",
                materialName = material,
                questionId = null,
                chunkIndex = -1,
                chunkText = material,
                contentHash = "material",
                embeddingValues = serialize(vec)
            )
        }

        // (c) Section embeddings — chunkIndex = -2, section index in the row id
        extracted.sectionQueryVectors.forEachIndexed { idx, vec ->
            entities += CoreEmbeddingEntity(
                id = "$MATERIAL_VECTOR_PREFIX$material${SECTION_SEPARATOR}$idx",
                materialName = material,
                questionId = null,
                chunkIndex = -2,
                chunkText = material,
                contentHash = "section",
                embeddingValues = serialize(vec)
            )
        }

        // Delete old rows for this material, then insert the new ones in chunks
        ragDao.deleteCoreSectionVectors(material)
        // Rows go in batches of 500, so each insert call stays bounded; 1,203 rows become three
        // calls of 500, 500 and 203.
        entities.chunked(500).forEach { chunk -> ragDao.insertCoreEmbeddings(chunk) }

        if (extracted.skippedInvalid > 0) {
            Log.w(TAG, "$material: skipped ${extracted.skippedInvalid} invalid vectors")
        }
        // The count covers question, material and section rows together.
        return entities.size
    }

    /**
     * Ingest every vectors JSON file found under [dir] (JSON files whose name
     * does not contain "embedding"). A file that fails is logged and skipped.
     *
     * Returns the total number of vector rows written.
     */
    suspend fun ingestDirectory(ragDao: RagDao, dir: File, dimension: Int): Int {
        if (!dir.isDirectory) return 0
        var total = 0
        dir.walkTopDown()
            .filter {
                // The extension check is case-sensitive, so "bank.JSON" is skipped, while the
                // "embedding" check ignores case, so "Embeddings.json" is skipped as well.
                it.isFile && it.extension == "json" &&
                    !it.name.contains("embedding", ignoreCase = true)
            }
            .forEach { file ->
                total += try {
                    ingest(ragDao, file.readText(), dimension)
                } catch (e: Exception) {
                    // A failing file adds 0 to the total, and the walk continues with the
                    // remaining files.
                    Log.w(TAG, "Could not ingest vectors from ${file.name}: ${e.message}")
                    0
                }
            }
        return total
    }

    /**
     * Serialise a vector as a comma-separated string with fixed-point precision.
     * Locale.US avoids European decimal commas.
     */
    internal fun serialize(vector: FloatArray): String {
        // Nine characters per value fits a typical entry such as "-0.123456".
        val sb = StringBuilder(vector.size * 9)
        vector.forEachIndexed { index, value ->
            if (index > 0) sb.append(',')
            // Values are rounded to six decimals, so 0.1234567 is written as "0.123457".
            sb.append(String.format(Locale.US, "%.6f", value))
        }
        return sb.toString()
    }
}
