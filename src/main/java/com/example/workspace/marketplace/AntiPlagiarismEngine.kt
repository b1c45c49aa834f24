/*
 * Decides whether a candidate workspace's questions are original enough to list, returning either
 * a Clean summary or the first Violation found. Question stems are reduced to filtered tokens by
 * tokenize, then to an order-insensitive hash by computeStemHash and to three-token shingles by
 * generateShingleHashes. verifyContentOriginality runs its checks in a fixed order: an empty
 * question list, material names and texts, exact stem matches against the core bank, shingle
 * Jaccard overlap with the core bank, then exact matches against each catalog workspace. Any check
 * that fails ends the run.
 */
package com.example.workspace.marketplace

import com.example.data.QuizQuestion
import com.example.data.WorkspaceMaterial
import com.example.data.WorkspaceQuestion
import java.security.MessageDigest
import java.util.Locale

object AntiPlagiarismEngine {

    /** Maximum share of candidate stems that may exactly match the stems of a reference bank. */
    private const val MAX_EXACT_STEM_COLLISION_RATIO = 0.15

    /** Maximum Jaccard similarity between candidate and core shingle sets. */
    private const val MAX_JACCARD_SIMILARITY_THRESHOLD = 0.30

    /**
     * Each check returns a Violation, and Clean is returned only when every check passes.
     */
    sealed class PlagiarismVerificationResult {
        data class Clean(
            val totalQuestionsChecked: Int,
            val uniqueStemCount: Int,
            val maxSimilarityScore: Float
        ) : PlagiarismVerificationResult()

        data class Violation(
            val reason: String,
            val overlapCount: Int,
            val matchedSource: String,
            val similarityPercentage: Float
        ) : PlagiarismVerificationResult()
    }

    /**
     * Tokens in this set are dropped, so wording such as "most likely diagnosis" does not make two
     * stems look alike.
     */
    private val STOP_WORDS = setOf(
        "a", "an", "the", "and", "or", "of", "in", "to", "for", "with", "on", "at", "by",
        "from", "is", "are", "was", "were", "be", "been", "being", "have", "has", "had",
        "which", "what", "following", "patient", "year", "old", "presents", "history",
        "most", "likely", "diagnosis"
    )

    /**
     * Lowercases, turns every character outside a-z, 0-9 and whitespace into a space, and keeps
     * tokens longer than two characters. For example, "What is the BP-level?" gives only
     * ["level"]: "bp" is too short and the other words are stop words. Empty or blank text gives
     * an empty list.
     */
    fun tokenize(text: String): List<String> {
        return text.lowercase(Locale.US)
            .replace(Regex("[^a-z0-9\\s]"), " ")
            .trim()
            .split(Regex("\\s+"))
            .filter { it.length > 2 && !STOP_WORDS.contains(it) }
    }

    /**
     * Tokens are sorted before hashing, so stems with the same tokens in any order share a hash.
     * Only the first 8 digest bytes are kept, which gives 16 hex characters.
     */
    fun computeStemHash(questionStem: String): String {
        val cleanTokens = tokenize(questionStem)
        val canonical = cleanTokens.sorted().joinToString(" ")
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(canonical.toByteArray())
        return hashBytes.take(8).joinToString("") { "%02x".format(it) }
    }

    fun generateShingleHashes(questionStem: String): Set<String> {
        val tokens = tokenize(questionStem)
        // Stems with fewer than three tokens return their bare tokens, which then take part in the
        // Jaccard sets as they are.
        if (tokens.size < 3) return tokens.toSet()
        val shingles = mutableSetOf<String>()
        // With n tokens this makes n-2 overlapping shingles, so 5 tokens give 3 shingles.
        for (i in 0..tokens.size - 3) {
            shingles.add("${tokens[i]}_${tokens[i + 1]}_${tokens[i + 2]}")
        }
        return shingles
    }

    fun verifyContentOriginality(
        candidateQuestions: List<WorkspaceQuestion>,
        candidateMaterials: List<WorkspaceMaterial>,
        referenceCoreQuestions: List<QuizQuestion>,
        referenceCatalogWorkspaces: List<Pair<String, List<QuizQuestion>>> = emptyList()
    ): PlagiarismVerificationResult {
        // Returning here also keeps the later ratio divisions from dividing by zero.
        if (candidateQuestions.isEmpty()) {
            return PlagiarismVerificationResult.Violation(
                reason = "Workspace contains no questions. A valid listing must include clinical questions.",
                overlapCount = 0,
                matchedSource = "N/A",
                similarityPercentage = 0f
            )
        }

        // This is a case-insensitive substring test, so any material whose name or text contains
        // one of these phrases fails the whole workspace.
        for (mat in candidateMaterials) {
            val contentLower = mat.materialName.lowercase(Locale.US)
            val sourceSectionLower = mat.studyText.lowercase(Locale.US)
            if (contentLower.contains("official") ||
                contentLower.contains("precious core") ||
                sourceSectionLower.contains("core_precious") ||
                sourceSectionLower.contains("precious medical education")
            ) {
                return PlagiarismVerificationResult.Violation(
                    reason = "Material '${mat.materialName}' appears to be derived from Precious Official Workspace content.",
                    overlapCount = candidateQuestions.size,
                    matchedSource = "Precious Official Question Bank",
                    similarityPercentage = 100f
                )
            }
        }

        val coreStemHashes = referenceCoreQuestions.map { computeStemHash(it.question) }.toSet()
        val coreShingles = referenceCoreQuestions.flatMapTo(mutableSetOf()) { generateShingleHashes(it.question) }

        var coreExactCollisions = 0
        val candidateShingles = mutableSetOf<String>()

        for (cq in candidateQuestions) {
            val hash = computeStemHash(cq.question)
            if (coreStemHashes.contains(hash)) {
                coreExactCollisions++
            }
            candidateShingles.addAll(generateShingleHashes(cq.question))
        }

        // With 20 questions, 4 matches give 0.20, which is over 0.15 and is reported as 20%. 3
        // matches give exactly 0.15, which passes because the test is strictly greater.
        val exactCollisionRatio = coreExactCollisions.toDouble() / candidateQuestions.size
        if (exactCollisionRatio > MAX_EXACT_STEM_COLLISION_RATIO) {
            val pct = (exactCollisionRatio * 100).toInt()
            return PlagiarismVerificationResult.Violation(
                reason = "$pct% of questions match the Precious Core Curriculum Bank verbatim. Reselling official questions is prohibited.",
                overlapCount = coreExactCollisions,
                matchedSource = "Precious Official Question Bank",
                similarityPercentage = pct.toFloat()
            )
        }

        // Both sets are non-empty inside this block, so unionSize is always above zero here.
        if (candidateShingles.isNotEmpty() && coreShingles.isNotEmpty()) {
            val intersectionSize = candidateShingles.intersect(coreShingles).size
            val unionSize = candidateShingles.union(coreShingles).size
            val jaccard = if (unionSize > 0) intersectionSize.toDouble() / unionSize else 0.0

            // Shingle overlap is enforced only for workspaces with more than 10 questions, so
            // smaller ones can pass at any Jaccard value.
            if (jaccard > MAX_JACCARD_SIMILARITY_THRESHOLD && candidateQuestions.size > 10) {
                val pct = (jaccard * 100).toInt()
                return PlagiarismVerificationResult.Violation(
                    reason = "Significant conceptual and phrasing overlap ($pct%) detected with existing Core Curriculum banks.",
                    overlapCount = intersectionSize,
                    matchedSource = "Precious Official Question Bank",
                    similarityPercentage = pct.toFloat()
                )
            }
        }

        // Each catalog workspace is checked on its own against the same 15% limit. Candidate
        // hashes are recomputed for every workspace, and the first one over the limit is reported.
        for ((wsTitle, refQuestions) in referenceCatalogWorkspaces) {
            val refHashes = refQuestions.map { computeStemHash(it.question) }.toSet()
            var collisionCount = 0
            for (cq in candidateQuestions) {
                if (refHashes.contains(computeStemHash(cq.question))) {
                    collisionCount++
                }
            }
            val collisionRatio = collisionCount.toDouble() / candidateQuestions.size
            if (collisionRatio > MAX_EXACT_STEM_COLLISION_RATIO) {
                val pct = (collisionRatio * 100).toInt()
                return PlagiarismVerificationResult.Violation(
                    reason = "$pct% of questions match existing creator workspace '$wsTitle'. Duplicate workspace listings are prohibited.",
                    overlapCount = collisionCount,
                    matchedSource = wsTitle,
                    similarityPercentage = pct.toFloat()
                )
            }
        }

        // Stems that differ only in word order, case, punctuation or stop words share a hash and
        // count once.
        val uniqueStemsCount = candidateQuestions.map { computeStemHash(it.question) }.distinct().size
        // The reported score reflects only the core exact-match ratio. The Jaccard value and the
        // catalog ratios are not included.
        val safeMaxScore = (exactCollisionRatio * 100).toFloat()

        return PlagiarismVerificationResult.Clean(
            totalQuestionsChecked = candidateQuestions.size,
            uniqueStemCount = uniqueStemsCount,
            maxSimilarityScore = safeMaxScore
        )
    }
}
