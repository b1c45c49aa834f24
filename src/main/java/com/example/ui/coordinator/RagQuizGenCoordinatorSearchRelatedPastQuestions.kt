package com.example.ui.coordinator

import android.util.Log
import com.example.data.WorkspaceQuestion
import com.example.rag.RagPipelineEngine
import com.example.rag.semantic.RelatedQuestionRanker
import com.example.workspace.model.RagScope
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun searchRelatedPastQuestions(
    debounceMs: Long,
    coordinator: RagQuizGenCoordinator,
    trimmedQuery: String,
    excludeMaterialName: String?,
    subject: String
) {
    // Debounce before running the search
    if (debounceMs > 0) delay(debounceMs)
    // Called outside the try, so an exception here is not logged or turned into an empty result.
    // Cancellation during the delay above ends the call before this.
    val effKey = coordinator.getEffectiveApiKey()
    try {
        val isGlobal = coordinator.relatedPastQuestionsIsGlobal.value
        val currentWsId = coordinator.getWorkspaceCoordinator().activeWorkspaceId.value
        val effRagScope = if (isGlobal) RagScope.Global else RagScope.Isolated(currentWsId)

        // Route by query shape: when the query is the previewed material's own
        // name, pass the material (name and study text) so the engine takes the
        // Material path. Any other query stays a Text query.
        val previewedMaterial = coordinator.relatedPastQuestionsMaterial.value
        // The match ignores case and trims only the material name, e.g. query "cell biology"
        // matches a material named " Cell Biology ".
        val queryKind = if (previewedMaterial != null &&
            trimmedQuery.equals(previewedMaterial.materialName.trim(), ignoreCase = true)
        ) {
            RagPipelineEngine.SemanticQuery.Material(
                materialName = previewedMaterial.materialName,
                materialQuestionText = previewedMaterial.materialName,
                sourceNotesText = previewedMaterial.studyText
            )
        } else {
            RagPipelineEngine.SemanticQuery.Text(trimmedQuery)
        }

        // Prefer `findRelatedQuestions`; fall back to `searchSemanticBank`
        // only when it returns null.
        val richResults = coordinator.ragEngine.findRelatedQuestions(
            queryOrMaterial = queryKind,
            topK = 100,
            preferPastQuestions = true,
            excludeMaterialName = excludeMaterialName,
            subjectFilter = subject,
            scope = effRagScope,
            geminiApiKey = effKey
        ) ?: coordinator.ragEngine.searchSemanticBank(
            queryText = trimmedQuery,
            limit = 100,
            similarityThreshold = 0.28f,
            preferPastQuestions = true,
            excludeMaterialName = excludeMaterialName,
            subjectFilter = subject,
            geminiApiKey = effKey,
            scope = effRagScope
        )
        val results = richResults

        // mapNotNull drops any result for which none of the three sources yields a question.
        val related = results.mapNotNull { r ->
            // Use the result's workspaceQuestion if present; otherwise build
            // one from its quiz question, or parse it from the snippet.
            r.workspaceQuestion ?: r.question?.let { q ->
                WorkspaceQuestion(
                    materialName = r.materialName,
                    id = q.id,
                    question = q.question,
                    optionA = q.optionA,
                    optionB = q.optionB,
                    optionC = q.optionC,
                    optionD = q.optionD,
                    optionE = q.optionE,
                    optionF = q.optionF,
                    correctOption = q.correctOption,
                    explanation = q.explanation,
                    answer = q.answer
                )
            } ?: coordinator.parseSnippetToWorkspaceQuestion(r)
        }
        // Keyed by material name and questionId; the first tier seen wins.
        val tiers = HashMap<String, RelatedQuestionRanker.Tier>()
        for (r in results) {
            // Results lacking a question id or a tier get no tier entry.
            val qid = r.questionId ?: continue
            val tier = r.relevanceTier ?: continue
            tiers.putIfAbsent(coordinator.relatedKey(r.materialName, qid), tier)
        }
        coordinator.relatedPastQuestionsTiers.value = tiers
        // Dedupe by (lowercased materialName, id) so the same question
        // can't appear twice in the related-questions panel.
        val seen = HashSet<Pair<String, Int>>()
        coordinator.relatedPastQuestionsResults.value = buildList {
            related.forEach { w ->
                val key = w.materialName.lowercase() to w.id
                if (seen.add(key)) add(w)
            }
        }
        coordinator.isRelatedPastQuestionsLoading.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("RagQuizGenCoordinator", "Error searching related past questions", e)
        coordinator.relatedPastQuestionsResults.value = emptyList()
        coordinator.isRelatedPastQuestionsLoading.value = false
    }
}
