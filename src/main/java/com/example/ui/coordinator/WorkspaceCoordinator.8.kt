package com.example.ui.coordinator

import com.example.data.QuizDao
import com.example.data.QuizRepository
import com.example.workspace.marketplace.AntiPlagiarismEngine
import com.example.workspace.marketplace.CreatorListingContract
import com.example.workspace.marketplace.MarketplaceListingState
import com.example.workspace.model.UnifiedWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WorkspaceCoordinator(
    private val coroutineScope: CoroutineScope,
    private val repository: QuizRepository,
    private val quizDao: QuizDao,
    private val identityCoordinator: IdentitySecurityCoordinator,
    private val creatorDmcaAccepted: MutableStateFlow<Boolean>,
    private val isGoogleWorkspaceEligible: StateFlow<Boolean>
) {

    // Publishes a workspace as a marketplace listing: checks the creator's
    // eligibility state, then gathers questions and materials, runs the
    // originality check, uploads the bundle and mirrors the listing to Firestore.
    fun publishWorkspaceListing(
        workspace: UnifiedWorkspace,
        onComplete: (Boolean, String) -> Unit
    ) {
        // With no signed-in user the listing is attributed to the fixed creator id
        // "creator_anonymous", so evaluation and upload still go ahead.
        val currentUid = identityCoordinator.userAuthState.value.user?.uid ?: "creator_anonymous"
        val contract = CreatorListingContract(
            workspaceId = workspace.id,
            creatorId = currentUid,
            hasAcceptedDmcaTerms = creatorDmcaAccepted.value,
            isSubscriptionActive = isGoogleWorkspaceEligible.value,
            flagCount = workspace.flagCount
        )

        // Only ACTIVE starts the upload. Every other state reports false at once, on the caller's
        // thread, without touching the network.
        when (val evalState = contract.evaluateState()) {
            MarketplaceListingState.DRAFT -> {
                onComplete(false, "You must accept the DMCA & Medical Copyright Declaration before listing.")
            }
            MarketplaceListingState.SUBSCRIPTION_LAPSED -> {
                onComplete(false, "An active Cloud Workspace Subscription is required to publish marketplace decks.")
            }
            MarketplaceListingState.UNDER_REVIEW -> {
                onComplete(false, "Workspace is currently under quarantine or moderation review.")
            }
            MarketplaceListingState.ACTIVE -> {
                // Proceed with network sync
                coroutineScope.launch(Dispatchers.IO) {
                    try {

                        val allDirectQuestions = repository.getWorkspaceQuestionsByWorkspace(workspace.id)

                        var allForgedMaterials = repository.getWorkspaceMaterialsByWorkspace(workspace.id)

                        // Materials are inferred only when none are stored under the workspace id.
                        // Inferred material names decide which question sets are pulled in below.
                        if (allForgedMaterials.isEmpty()) {
                            val allMaterials = repository.getAllWorkspaceMaterials()

                            allForgedMaterials = when {
                                // The personal vault id claims every stored material.
                                workspace.id == "user_vault_personal" -> {
                                    allMaterials
                                }
                                workspace.subjects.isNotEmpty() -> {
                                    val filtered = allMaterials.filter { material ->
                                        workspace.subjects.any { subject ->
                                            subject.equals(material.subject, ignoreCase = true)
                                        }
                                    }
                                    // If no material matches a subject (compared
                                    // case-insensitively), matching falls back to the title, as in
                                    // the no-subjects case.
                                    if (filtered.isNotEmpty()) filtered
                                    else allMaterials.filter {
                                        it.materialName.equals(workspace.title, ignoreCase = true) ||
                                                it.subject.equals(workspace.title, ignoreCase = true)
                                    }
                                }
                                else -> {
                                    allMaterials.filter {
                                        it.materialName.equals(workspace.title, ignoreCase = true) ||
                                                it.subject.equals(workspace.title, ignoreCase = true)
                                    }
                                }
                            }
                        }

                        // An empty name list skips the query entirely.
                        val allQuestionsByMaterials = if (allForgedMaterials.isNotEmpty()) {
                            val materialNames = allForgedMaterials.map { it.materialName }
                            repository.getWorkspaceQuestionsForMaterials(materialNames)
                        } else emptyList()

                        // Questions can also be linked by a materialName equal to the workspace
                        // title or id, so both are queried.
                        val allQuestionsByTitle = repository.getWorkspaceQuestionsForMaterial(workspace.title)
                        val allQuestionsById = repository.getWorkspaceQuestionsForMaterial(workspace.id)

                        // distinctBy keeps the first occurrence of each id, so the direct
                        // questions come first. This order also decides which five ids become
                        // preview samples.
                        val allWorkspaceQuestions = (allDirectQuestions + allQuestionsByMaterials + allQuestionsByTitle + allQuestionsById)
                            .distinctBy { it.id }

                        // With no materials found, they are rebuilt from the questions. A stored
                        // material is kept if any question's materialName matches it, ignoring
                        // case.
                        val validForgedMaterials = if (allForgedMaterials.isNotEmpty()) {
                            allForgedMaterials
                        } else {
                            repository.getAllWorkspaceMaterials().filter { forgedMat ->
                                allWorkspaceQuestions.any { q ->
                                    q.materialName.equals(forgedMat.materialName, ignoreCase = true)
                                }
                            }
                        }

                        // Run the originality check before uploading to R2
                        val localCoreQuestions = quizDao.getAllQuestions()
                        // The check runs before any request is built. A Violation reports on Main
                        // and returns, so neither the endpoint nor Firestore is contacted.
                        when (val plagiarismCheck = AntiPlagiarismEngine.verifyContentOriginality(
                            candidateQuestions = allWorkspaceQuestions,
                            candidateMaterials = validForgedMaterials,
                            referenceCoreQuestions = localCoreQuestions
                        )) {
                            is AntiPlagiarismEngine.PlagiarismVerificationResult.Violation -> {
                                withContext(Dispatchers.Main) {
                                    showPlagiarismViolation(onComplete, plagiarismCheck)
                                }
                                return@launch // Halt upload immediately
                            }
                            else -> {
                                // Compliant! Proceed with sync
                            }
                        }

                        // Extract sample question IDs for universal previewing (first 5 questions)
                        val samplePreviewIds = allWorkspaceQuestions.take(5).map { it.id.toString() }

                        val quizzesJson = org.json.JSONArray()
                        // groupBy keeps keys in first-seen order and compares names exactly.
                        // "Anatomy" and "anatomy" become two quizzes here, although material
                        // matching above ignores case.
                        val groupedQuestionsMap = allWorkspaceQuestions.groupBy { it.materialName }

                        for ((materialName, questions) in groupedQuestionsMap) {
                            val questionsArray = org.json.JSONArray().apply {
                                questions.forEach { q ->
                                    val qObj = org.json.JSONObject().apply {
                                        put("id", q.id)
                                        put("materialName", q.materialName)
                                        put("question", q.question)
                                        put("optionA", q.optionA)
                                        put("optionB", q.optionB)
                                        put("optionC", q.optionC)
                                        put("optionD", q.optionD)
                                        put("correctOption", q.correctOption)
                                        put("answer", q.answer)
                                        put("explanation", q.explanation)
                                    }
                                    put(qObj)
                                }
                            }
                            val quizObj = org.json.JSONObject().apply {
                                put("material_name", materialName)
                                // Counts the questions in this group only. The payload's
                                // totalQuestions is the sum over all groups.
                                put("question_count", questions.size)
                                put("questions", questionsArray)
                            }
                            quizzesJson.put(quizObj)
                        }

                        // Counts come from the gathered sets, not the values passed in.
                        val updatedWorkspace = workspace.copy(
                            questionCount = allWorkspaceQuestions.size,
                            documentCount = validForgedMaterials.size,
                            samplePreviewQuestionIds = samplePreviewIds,
                            subjects = if (workspace.subjects.isEmpty()) {
                                // Subjects are derived only when the workspace has none, with
                                // duplicates and blanks dropped. For example, ["Anatomy", "",
                                // "Anatomy", "Physiology"] gives ["Anatomy", "Physiology"].
                                validForgedMaterials.map { it.subject }.distinct().filter { it.isNotBlank() }
                            } else {
                                workspace.subjects
                            }
                        )

                        var successStatus = false
                        // Endpoint failures are caught and only logged here. The Firestore mirror
                        // and notifyPublished still run after a timeout or an error status.
                        try {
                            val endpointUrl = "${serviceUrl("publisher_url", "https://marketplace-publisher.example")}/v1/marketplace/workspaces/${workspace.id}/publish"
                            val connection = java.net.URL(endpointUrl).openConnection() as java.net.HttpURLConnection
                            connection.requestMethod = "POST"
                            // Connect waits up to 15 s and each read up to 20 s, so a stalled
                            // endpoint can hold this coroutine for roughly 35 s.
                            connection.connectTimeout = 15000
                            connection.readTimeout = 20000
                            connection.doOutput = true
                            connection.setRequestProperty("Content-Type", "application/json")

                            val payload = org.json.JSONObject().apply {
                                put("workspaceId", updatedWorkspace.id)
                                put("title", updatedWorkspace.title)
                                put("priceNgn", updatedWorkspace.tier.priceNgn)
                                put("authorName", updatedWorkspace.authorName)
                                put("totalQuestions", allWorkspaceQuestions.size)
                                put("quizCount", quizzesJson.length())
                                put("quizzes", quizzesJson)
                                put("samplePreviewQuestionIds", org.json.JSONArray(samplePreviewIds))
                            }

                            // use closes the writer and the output stream, which ends the request
                            // body before the response is read.
                            connection.outputStream.bufferedWriter().use { writer ->
                                writer.write(payload.toString())
                            }

                            // Reading responseCode completes the exchange. A 4xx or 5xx status is
                            // returned as a code, not thrown.
                            val r2ResponseCode = connection.responseCode
                            // Only 2xx counts as success. Redirect codes count as failure.
                            successStatus = r2ResponseCode in 200..299
                            android.util.Log.i("WorkspaceCoordinator", "Published workspace ${updatedWorkspace.id} with ${allWorkspaceQuestions.size} questions across ${quizzesJson.length()} quizzes to R2: HTTP $r2ResponseCode")
                        } catch (workerEx: Exception) {
                            android.util.Log.w("WorkspaceCoordinator", "Worker publish endpoint notice: ${workerEx.message}")
                        }

                        // Also mirror to Firestore marketplace_workspaces collection
                        try {
                            // Null optional strings are stored as "". Here quizCount holds the
                            // document count, while the HTTP payload's quizCount is the number of
                            // material groups.
                            val docData = hashMapOf<String, Any?>(
                                "id" to updatedWorkspace.id,
                                "title" to updatedWorkspace.title,
                                "description" to updatedWorkspace.description,
                                "authorId" to updatedWorkspace.authorId,
                                "authorName" to updatedWorkspace.authorName,
                                "authorBio" to (updatedWorkspace.authorBio ?: ""),
                                "tier" to updatedWorkspace.tier.name,
                                "tierPrice" to updatedWorkspace.tier.priceNgn,
                                "priceNgn" to updatedWorkspace.tier.priceNgn,
                                "isOfficial" to updatedWorkspace.isOfficial,
                                "version" to updatedWorkspace.version,
                                "questionCount" to updatedWorkspace.questionCount,
                                "totalQuestions" to updatedWorkspace.questionCount,
                                "flashcardCount" to updatedWorkspace.flashcardCount,
                                "documentCount" to updatedWorkspace.documentCount,
                                "quizCount" to updatedWorkspace.documentCount,
                                "samplePreviewQuestionIds" to updatedWorkspace.samplePreviewQuestionIds,
                                "subjects" to updatedWorkspace.subjects,
                                "paymentLink" to (updatedWorkspace.paymentLink ?: ""),
                                "downloadUrl" to (updatedWorkspace.downloadUrl ?: ""),
                                "checksumMd5" to (updatedWorkspace.checksumMd5 ?: ""),
                                "isPaused" to updatedWorkspace.isPaused,
                                "flagCount" to updatedWorkspace.flagCount,
                                "createdAtEpoch" to updatedWorkspace.createdAtEpoch,
                                "updatedAtEpoch" to System.currentTimeMillis()
                            )
                            // merge keeps document fields not listed in docData. The write
                            // completes asynchronously and its listeners only log, so
                            // notifyPublished runs before its outcome is known.
                            com.google.firebase.firestore.FirebaseFirestore.getInstance()
                                .collection("marketplace_workspaces")
                                .document(updatedWorkspace.id)
                                .set(docData, com.google.firebase.firestore.SetOptions.merge())
                                .addOnSuccessListener {
                                    android.util.Log.i("WorkspaceCoordinator", "Successfully mirrored ${updatedWorkspace.id} to Firestore marketplace_workspaces")
                                }
                                .addOnFailureListener { firestoreError ->
                                    android.util.Log.w("WorkspaceCoordinator", "Firestore marketplace mirror failure", firestoreError)
                                }
                        } catch (ex: Exception) {
                            android.util.Log.w("WorkspaceCoordinator", "Firestore mirror exception: ${ex.message}")
                        }

                        withContext(Dispatchers.Main) {
                            notifyPublished(updatedWorkspace, onComplete, allWorkspaceQuestions, quizzesJson)
                        }
                    } catch (e: Exception) {
                        // Reached when gathering, the originality check or JSON building throws.
                        // Endpoint and Firestore errors are caught inside and never get here.
                        android.util.Log.e("WorkspaceCoordinator", "Error publishing to R2, saving locally", e)
                        // questionCount is raised to at least 1. For example, 0 becomes 1 and 12
                        // stays 12.
                        val updatedWorkspace = workspace.copy(
                            questionCount = if (workspace.questionCount > 0) workspace.questionCount else 1
                        )
                        withContext(Dispatchers.Main) {
                            notifyFallback(updatedWorkspace, onComplete, e)
                        }
                    }
                }
            }
            else -> {
                // Covers any state not matched above, naming it in the message.
                onComplete(false, "Unable to publish listing in state: $evalState")
            }
        }
    }
}
