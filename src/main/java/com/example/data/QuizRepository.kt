/*
 * Wraps quizDao as the single data layer for quiz material, questions, hidden core items and
 * flashcards, in a core library and a workspace. Library lists and stats come from DAO flows
 * shared through sharingScope, so many screens reuse one upstream query. The core and hidden-name
 * flows are combined into unified lists. Write paths mostly move onto Dispatchers.IO, and
 * workspace edits bump the owning material's lastModifiedAt after the row change. JSON import
 * parses with the Moshi adapter, falls back to an org.json reader, validates every question, and
 * only then replaces the stored questions while carrying over progress. Export reads through the
 * same adapter.
 */
package com.example.data

import android.content.res.AssetManager
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.withContext
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every suspend call runs its DAO work on Dispatchers.IO, so callers may invoke it from the main
 * thread.
 *
 * Suspend methods move DAO calls onto Dispatchers.IO, so callers may use them from the main
 * thread. Flow-returning methods pass the DAO flow through unchanged.
 *
 * Imports quiz material from JSON into quizDao, replacing the stored questions of a material with
 * the same name while carrying over progress for questions that are unchanged.
 */
class QuizRepository(internal val quizDao: QuizDao) {
     /**
      * Hosts every sharedQuery coroutine for as long as the repository lives. SupervisorJob keeps
      * one failing shared upstream from cancelling the others, and Dispatchers.Default runs the
      * sharing work off the main thread.
      */
     private val sharingScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

     // One upstream query shared by all collectors; kept alive 5s after the last one leaves and replays the latest value.
     private fun <T> Flow<T>.sharedQuery(): Flow<T> =
          distinctUntilChanged()
               .shareIn(sharingScope, SharingStarted.WhileSubscribed(5000), 1)

     // --- Core Library Queries ---
     val materialsWithStats: Flow<List<MaterialWithStats>> =
          quizDao.getMaterialsWithStatsFlow().sharedQuery()
     /**
      * Shared the same way as materialsWithStats: repeated equal stats are dropped, and a late
      * collector gets the last value at once.
      */
     val globalStats: Flow<GlobalStats> =
          quizDao.getGlobalStatsFlow().sharedQuery()

     // --- Workspace Queries ---
     val workspaceMaterialsWithStats: Flow<List<MaterialWithStats>> =
          quizDao.getWorkspaceMaterialsWithStatsFlow().sharedQuery()
     /**
      * Workspace counterpart of globalStats, with the same sharing and replay.
      */
     val workspaceGlobalStats: Flow<GlobalStats> =
          quizDao.getWorkspaceGlobalStatsFlow().sharedQuery()
     /**
      * Unlike its neighbours, this is not passed through sharedQuery, so each collector starts its
      * own DAO flow and may see repeated equal lists.
      */
     val distinctWorkspaceSubjects: Flow<List<String>> =
          quizDao.getDistinctWorkspaceSubjectsFlow()

     // --- Hidden Core Items Queries ---
     val hiddenCoreItemNames: Flow<List<String>> =
          quizDao.getHiddenCoreItemNamesFlow().sharedQuery()

     /**
      * KotlinJsonAdapterFactory lets Moshi build adapters for Kotlin classes by reflection,
      * honouring constructor defaults and nullability. Both the material adapter and the
      * List<String> adapters below come from this one instance.
      */
     private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
     /**
      * Used to read in importMaterialJson and to write in exportMaterialJson, so both directions
      * share one field mapping for MaterialJson.
      */
     private val materialAdapter: JsonAdapter<MaterialJson> = moshi.adapter(MaterialJson::class.java)

     // --- Unified Profile Queries ---
     fun getUnifiedMaterialsWithStatsFlow(
          source: LibrarySource,
          includeHidden: Boolean = false
     ): Flow<List<LibraryMaterialWithStats>> {
          // CORE re-emits whenever either the material stats or the hidden names change, and waits
          // until both have emitted once. Blank-named materials are dropped before
          // unifiedMaterials applies the hidden list. The WORKSPACE branch uses neither
          // hiddenCoreItemNames nor includeHidden.
          return when (source) {
               LibrarySource.CORE -> materialsWithStats.combine(hiddenCoreItemNames) { materials, hiddenNames ->
                    unifiedMaterials(materials.filter { isValidCoreMaterialName(it.materialName) }, hiddenNames, includeHidden)
               }
               // Workspace items go through QuizRepositoryUnifiedMaterialsFlow with no hidden-name
               // filtering.
               LibrarySource.WORKSPACE -> QuizRepositoryUnifiedMaterialsFlow(workspaceMaterialsWithStats)
          }
     }

     fun getAllUnifiedMaterialsWithStatsFlow(includeHidden: Boolean = true): Flow<List<LibraryMaterialWithStats>> {
          // Emits nothing until all three flows have emitted once. sortedBy is stable, so within
          // one subject core items come before workspace items.
          return combine(materialsWithStats, hiddenCoreItemNames, workspaceMaterialsWithStats) { coreMat, hiddenNames, wsMat ->
               val mappedCore = coreMat
                    .filter { isValidCoreMaterialName(it.materialName) }
               
               // String ordering is case-sensitive, so a subject "biology" sorts after "Zoology"
               // because upper-case letters come first.
               allUnifiedMaterialsWithStats(mappedCore, hiddenNames, wsMat, includeHidden).sortedBy { it.subject }
          }
     }

     /**
      * A core material with a blank name cannot be opened or hidden by name, so it is left out of
      * the library lists.
      */
     private fun isValidCoreMaterialName(materialName: String): Boolean = materialName.isNotBlank()


     // --- Quiz Core Actions ---
     suspend fun hideCoreMaterial(materialName: String): Unit = withContext(Dispatchers.IO) {
          // Adding the name makes hiddenCoreItemNames re-emit, so every combined CORE list
          // recomputes with this material marked hidden.
          quizDao.insertHiddenCoreItem(CoreHiddenItem(materialName))
     }
     suspend fun unhideCoreMaterial(materialName: String): Unit = withContext(Dispatchers.IO) {
          // Removes only the row for this exact name. The shared hidden-name flow then re-emits
          // without it.
          quizDao.deleteHiddenCoreItem(materialName)
     }
     suspend fun unhideAllCoreMaterials(): Unit = withContext(Dispatchers.IO) {
          // Clears every hidden name in one DAO call, so all core materials show again.
          quizDao.deleteAllHiddenCoreItems()
     }

     // --- Quiz Workspace Actions ---
     suspend fun createWorkspaceMaterial(
          materialName: String,
          subject: String,
          isPastQuestion: Boolean = false,
          studyText: String = "",
          quizFileName: String? = null,
          sectionTags: List<String> = emptyList(),
          isFullCoverage: Boolean = false,
          workspaceId: String = "user_vault_personal"
     ): Unit = withContext(Dispatchers.IO) {
          // The name is stored as given (trimmed): callers add questions and start quizzes under
          // that same name.
          val material = WorkspaceMaterial(
               materialName = materialName.trim(),
               workspaceId = workspaceId,
               subject = subject,
               isPastQuestion = isPastQuestion,
               studyText = studyText,
               sectionTagsJson = JSONArray(sectionTags).toString(),
               quizFileName = quizFileName,
               isFullCoverage = isFullCoverage
          )
          // Section tags are stored as JSON array text, so listOf("Intro", "Ch 2") becomes
          // ["Intro","Ch 2"]. Only the name is trimmed here. The subject is stored as passed,
          // without normalizeSubjectName.
          quizDao.insertWorkspaceMaterial(material)
     }

     /**
      * lastModifiedAt is always overwritten with the current time; any value the caller set is ignored.
      */
     suspend fun updateWorkspaceMaterial(material: WorkspaceMaterial): Unit = withContext(Dispatchers.IO) {
          quizDao.updateWorkspaceMaterial(material.copy(lastModifiedAt = System.currentTimeMillis()))
     }

     /**
      * Same DAO read as getWorkspaceMaterialByName. Returns null when no workspace material has
      * this exact name.
      */
     suspend fun getWorkspaceMaterialDirect(materialName: String): WorkspaceMaterial? = withContext(Dispatchers.IO) {
          quizDao.getWorkspaceMaterialByName(materialName)
     }

     suspend fun updateWorkspaceMaterialSectionTagsByName(materialName: String, tags: List<String>) = withContext(Dispatchers.IO) {
          // Read-modify-write: the whole tag list is replaced, not merged, and the timestamp is
          // refreshed. A missing material makes the call a no-op with no error.
          val existing = quizDao.getWorkspaceMaterialByName(materialName)
          if (existing != null) {
               quizDao.updateWorkspaceMaterial(existing.copy(sectionTagsJson = JSONArray(tags).toString(), lastModifiedAt = System.currentTimeMillis()))
          }
     }

     suspend fun getWorkspaceQuizFileNameDirect(materialName: String): String? = withContext(Dispatchers.IO) {
          // Returns null both when the material does not exist and when it has no quiz file.
          // Callers cannot tell these cases apart.
          quizDao.getWorkspaceMaterialByName(materialName)?.quizFileName
     }

     suspend fun deleteWorkspaceMaterial(materialName: String) = withContext(Dispatchers.IO) {
          // Questions are removed before the material row, both matched by name. A question
          // belongs to its material only through materialName.
          quizDao.deleteWorkspaceQuestionsForMaterial(materialName)
          quizDao.deleteWorkspaceMaterialByName(materialName)
     }

     suspend fun deleteAllWorkspaceMaterials() = withContext(Dispatchers.IO) {
          // Same order as deleteWorkspaceMaterial: all workspace questions go first, then all
          // workspace materials, across every workspace.
          quizDao.deleteAllWorkspaceQuestions()
          quizDao.deleteAllWorkspaceMaterials()
     }

     suspend fun insertWorkspaceMaterial(material: WorkspaceMaterial): Unit = withContext(Dispatchers.IO) {
          // Unlike createWorkspaceMaterial, the caller builds the whole entity. Only
          // lastModifiedAt is replaced with the current time.
          quizDao.insertWorkspaceMaterial(material.copy(lastModifiedAt = System.currentTimeMillis()))
     }

     suspend fun insertWorkspaceQuestions(questions: List<WorkspaceQuestion>): Unit = withContext(Dispatchers.IO) {
          // Rows are written exactly as given: no id assignment, no timestamps, and no bump of the
          // material's lastModifiedAt. addWorkspaceQuestion does all three.
          quizDao.insertWorkspaceQuestions(questions)
     }


    suspend fun deleteWorkspaceSubject(subject: String): Unit = withContext(Dispatchers.IO) {
        // Only trimmed here. The subject is not canonicalised, so it must match the stored
        // spelling that the DAO compares against.
        quizDao.deleteWorkspaceSubjectData(subject.trim())
    }

    suspend fun renameWorkspaceSubject(oldSubject: String, newSubject: String): Unit = withContext(Dispatchers.IO) {
        // Both names are trimmed, but the new one is not passed through normalizeSubjectName. The
        // stored subject becomes exactly newSubject.trim().
        quizDao.renameWorkspaceSubject(oldSubject.trim(), newSubject.trim())
    }

    suspend fun addWorkspaceQuestion(question: WorkspaceQuestion): Unit = withContext(Dispatchers.IO) {
        // All questions of the material are loaded only to find the highest id for a new question.
        val existingQuestions = quizDao.getWorkspaceQuestionsForMaterial(question.materialName)
        // Keep a given id; otherwise take the next one after the highest id of the material
        val nextId = if (question.id > 0) {
            question.id
        } else {
            (existingQuestions.maxOfOrNull { it.id } ?: 0) + 1
        }
        // The written row carries the chosen id and a fresh lastModifiedAt. Every other field
        // comes from the caller.
        quizDao.insertWorkspaceQuestions(
            listOf(question.copy(id = nextId, lastModifiedAt = System.currentTimeMillis()))
        )
        // The material's lastModifiedAt is bumped after the question is written; when no material has
        // this name, only the question is stored.
        val mat = quizDao.getWorkspaceMaterialByName(question.materialName)
        if (mat != null) {
            quizDao.updateWorkspaceMaterial(mat.copy(lastModifiedAt = System.currentTimeMillis()))
        }
    }

    /**
     * One-shot read across every workspace. Compare getWorkspaceQuestionsByWorkspace for a single
     * workspace.
     */
    suspend fun getAllWorkspaceQuestions(): List<WorkspaceQuestion> = withContext(Dispatchers.IO) {
        quizDao.getAllWorkspaceQuestions()
    }

    /**
     * One-shot read of every workspace material. getAllWorkspaceMaterialsFlow is the observable
     * form.
     */
    suspend fun getAllWorkspaceMaterials(): List<WorkspaceMaterial> = withContext(Dispatchers.IO) {
        quizDao.getAllWorkspaceMaterials()
    }

    /**
     * A plain DAO flow, not shared, so each collector runs its own query.
     */
    fun getAllWorkspaceMaterialsFlow(): Flow<List<WorkspaceMaterial>> =
        quizDao.getAllWorkspaceMaterialsFlow()

    suspend fun updateWorkspaceQuestion(question: WorkspaceQuestion): Unit = withContext(Dispatchers.IO) {
        // The question is updated with a fresh timestamp first. The material it names is then
        // looked up and bumped too, and nothing is bumped if that material is missing.
        quizDao.updateWorkspaceQuestion(question.copy(lastModifiedAt = System.currentTimeMillis()))
        val mat = quizDao.getWorkspaceMaterialByName(question.materialName)
        mat?.let {
            quizDao.updateWorkspaceMaterial(it.copy(lastModifiedAt = System.currentTimeMillis()))
        }
    }

    /**
     * Deletes by rewriting: the rest of the material's questions are read, all its rows are
     * cleared, and the survivors are reinserted. Ids are not renumbered. Deleting id 2 from 1, 2,
     * 3 leaves 1 and 3, and the next addWorkspaceQuestion gives 4. An id that is not present still
     * rewrites the rows and bumps the material.
     */
    suspend fun deleteWorkspaceQuestion(materialName: String, questionId: Int) {
        withContext(Dispatchers.IO) {
            // Get all other questions
            val allQuestions = quizDao.getWorkspaceQuestionsForMaterial(materialName)
                .filter { it.id != questionId }
                
            // The read above must come before this delete, because the reinserted list is the only
            // copy of the remaining rows.
            quizDao.deleteWorkspaceQuestionsForMaterial(materialName)
            quizDao.insertWorkspaceQuestions(allQuestions)
            
            // Update timestamp
            val mat = quizDao.getWorkspaceMaterialByName(materialName)
            if (mat != null) {
                quizDao.updateWorkspaceMaterial(mat.copy(
                    lastModifiedAt = System.currentTimeMillis()
                ))
            }
        }
    }

    /**
     * Identical to getWorkspaceMaterialDirect: a one-shot read on IO that returns null when the
     * name is unknown.
     */
    suspend fun getWorkspaceMaterialByName(materialName: String): WorkspaceMaterial? = withContext(Dispatchers.IO) {
        quizDao.getWorkspaceMaterialByName(materialName)
    }

    /**
     * Emits null while no workspace material has this name, and re-emits when the row appears or
     * changes.
     */
    fun getWorkspaceMaterialByNameFlow(materialName: String): Flow<WorkspaceMaterial?> {
        return quizDao.getWorkspaceMaterialByNameFlow(materialName)
    }

    fun getWorkspaceQuestionsForMaterialFlow(materialName: String): Flow<List<QuizQuestion>> {
        // Every field is carried over, row id and study progress included.
        return quizDao.getWorkspaceQuestionsForMaterialFlow(materialName).map { list ->
            list.map { ws ->
                ws.toQuizQuestion()
            }
        }
    }

    /**
     * Raw workspace rows, unlike the flow above, which converts each one to QuizQuestion.
     */
    suspend fun getWorkspaceQuestionsForMaterial(materialName: String): List<WorkspaceQuestion> = withContext(Dispatchers.IO) {
        quizDao.getWorkspaceQuestionsForMaterial(materialName)
    }

    suspend fun getWorkspacePastQuestionsForSubject(subject: String): List<WorkspaceQuestion> = withContext(Dispatchers.IO) {
        // A subject matches if it is equal ignoring case, or if both sides have the same canonical
        // form ignoring case. Only materials flagged isPastQuestion are kept.
        val normSubject = normalizeSubjectName(subject)
        
        // Query ALL materials from library
        val allWorkspaceMaterials = quizDao.getAllWorkspaceMaterials()
        // Example: a request for "biology" matches a stored subject "Biology" through the first
        // test alone, before any canonicalisation.
        val pastMaterials = allWorkspaceMaterials.filter {
            it.subject.equals(subject, ignoreCase = true) ||
                normalizeSubjectName(it.subject).equals(normSubject, ignoreCase = true)
        }.filter { it.isPastQuestion }

        val pastNames = pastMaterials.map { it.materialName }
        // With no matching past-question material, the call returns an empty list without a DAO
        // query.
        if (pastNames.isEmpty()) return@withContext emptyList()

        quizDao.getWorkspaceQuestionsForMaterials(pastNames)
    }

    suspend fun getCorePastQuestionsForSubject(subject: String): List<QuizQuestion> = withContext(Dispatchers.IO) {
        // Same matching as the workspace version, run over the core materials table, and it
        // returns core QuizQuestion rows.
        val normSubject = normalizeSubjectName(subject)
        
        // Query ALL core materials
        val allMaterials = quizDao.getAllMaterials()
        val pastMaterials = allMaterials.filter {
            it.subject.equals(subject, ignoreCase = true) ||
                normalizeSubjectName(it.subject).equals(normSubject, ignoreCase = true)
        }.filter { it.isPastQuestion }

        val pastNames = pastMaterials.map { it.materialName }
        if (pastNames.isEmpty()) return@withContext emptyList()

        quizDao.getQuestionsForMaterials(pastNames)
    }


    suspend fun getAllCoreQuestions(): List<QuizQuestion> = withContext(Dispatchers.IO) {
        quizDao.getAllQuestions()
    }

    suspend fun getAllPastQuestionsForSubject(subject: String): List<WorkspaceQuestion> = withContext(Dispatchers.IO) {
        // Both helpers are called inside this withContext. Workspace questions come first, then
        // core ones converted with toWorkspaceQuestion. No duplicates are removed, so a material
        // stored in both tables contributes twice.
        val wsPasts = getWorkspacePastQuestionsForSubject(subject)
        val corePasts = getCorePastQuestionsForSubject(subject)
        wsPasts + corePasts.map { it.toWorkspaceQuestion() }
    }

    /**
     * One DAO call. Compare deleteAllWorkspaceMaterials, which issues separate question and
     * material deletes.
     */
    suspend fun clearAllWorkspaceData() = withContext(Dispatchers.IO) {
        quizDao.clearAllWorkspaceData()
    }

    suspend fun seedBundledMaterials(assetManager: AssetManager) = withContext(Dispatchers.IO) {
        // Passes this repository itself, so the seeding routine can reuse its import and insert
        // methods. It runs on IO.
        seedBundledMaterialsFromAssets(assetManager, this@QuizRepository)
    }

    fun getQuestionsForMaterialFlow(materialName: String): Flow<List<QuizQuestion>> {
        return quizDao.getQuestionsForMaterialFlow(materialName)
    }

    /**
     * Calls the DAO directly in the caller's context, without the IO switch that most methods here
     * use.
     */
    suspend fun getMaterialByName(materialName: String): QuizMaterial? {
        return quizDao.getMaterialByName(materialName)
    }

    fun getMaterialByNameFlow(materialName: String): Flow<QuizMaterial?> {
        return quizDao.getMaterialByNameFlow(materialName)
    }

    suspend fun updateQuestion(question: QuizQuestion) = withContext(Dispatchers.IO) {
        // Updates the core row first. The second step mirrors the change into a workspace row with
        // the same material name and id.
        quizDao.updateQuestion(question)
        // Also update in workspace table, in the workspace that holds the stored row
        val stored = quizDao.getWorkspaceQuestionsForMaterial(question.materialName).find { it.id == question.id } ?: return@withContext
        // workspaceId is copied from the stored row, so the mirror stays in its own workspace
        // whatever the conversion would set. With no matching workspace row, only the core row
        // changes.
        quizDao.updateWorkspaceQuestion(question.toWorkspaceQuestion().copy(workspaceId = stored.workspaceId))
    }

    suspend fun updateMaterial(material: QuizMaterial) {
        quizDao.updateMaterial(material)
    }

    suspend fun deleteMaterial(materialName: String) {
        quizDao.deleteMaterialAndQuestions(materialName)
    }

    /**
     * The subject and flag are passed through unchanged: no trim or canonicalisation, unlike the
     * workspace subject methods.
     */
    suspend fun deleteSubjectCategory(subject: String, isPastQuestion: Boolean) {
        quizDao.deleteSubjectCategoryData(subject, isPastQuestion)
    }

    suspend fun clearAllQuizData() {
        // Called without a dispatcher switch, like the other core write methods near it.
        quizDao.clearAllQuizData()
    }

    /**
     * Runs fixAllSubjectNames first, then rewrites each distinct core and workspace subject to its
     * canonical form. Two stored subjects with the same canonical form end up under one name.
     */
    suspend fun normalizeAllExistingSubjects() = withContext(Dispatchers.IO) {
        try {
            // First fix subject names in the DB
            quizDao.fixAllSubjectNames()

            // Standardize core subjects
            val coreSubs = quizDao.getDistinctCoreSubjects()
            // Each subject is rewritten only when its canonical form differs, so already-canonical
            // subjects cause no DAO write.
            for (sub in coreSubs) {
                val norm = normalizeSubjectName(sub)
                if (norm != sub) {
                    quizDao.updateCoreSubjectName(sub, norm)
                }
            }
            // Standardize workspace subjects
            val wsSubs = quizDao.getDistinctWorkspaceSubjects()
            // Same pass over workspace subjects, using the workspace-specific update.
            for (sub in wsSubs) {
                val norm = normalizeSubjectName(sub)
                if (norm != sub) {
                    quizDao.updateWorkspaceSubjectName(sub, norm)
                }
            }
        } catch (e: Exception) {
            // Any exception ends the pass but is swallowed after printing. Renames done before the
            // failure stay, and the caller sees a normal return.
            e.printStackTrace()
        }
    }

    fun getDistinctCoreSubjectsFlow(): Flow<List<String>> {
        return quizDao.getDistinctCoreSubjectsFlow()
    }

    suspend fun getDistinctCoreSubjects(): List<String> {
        return quizDao.getDistinctCoreSubjects()
    }

    /**
     * One canonicalisation rule, used by import, by past-question lookup and by
     * normalizeAllExistingSubjects, so those paths compare subjects the same way.
     */
    fun normalizeSubjectName(subject: String): String = SubjectNames.canonical(subject)

    /**
     * Parses JSON properly (handling leading/trailing whitespaces, BOMs) with strict field validation.
     * Returns the material_name on success, or throws an Exception with precise descriptive feedback.
     */
    suspend fun importMaterialJson(
        jsonString: String,
        subject: String,
        isPastQuestion: Boolean,
        quizFileName: String? = null
    ): String = withContext(Dispatchers.IO) {
        // Normalised once. The material row uses it, and so does the defensive parser's fallback
        // title.
        val normalizedSubject = normalizeSubjectName(subject)
        
        // 1. Trim and strip UTF-8 Byte Order Mark (BOM) if present
        var cleanStr = jsonString.trim()
        if (cleanStr.startsWith("\uFEFF")) {
            cleanStr = cleanStr.substring(1).trim()
        }

        // Whitespace-only or BOM-only input also ends up empty and is rejected here.
        if (cleanStr.isEmpty()) {
            throw IllegalArgumentException("Input is empty.")
        }

        // 2. Try lenient Moshi parsing first, and fall back to the defensive parser if it fails
        val parsedJson = try {
            // Reading through an Okio Buffer lets a lenient JsonReader be used. Lenient mode
            // accepts extras such as single quotes, unquoted names and comments.
            val buffer = Buffer().writeUtf8(cleanStr)
            val jsonReader = JsonReader.of(buffer)
            jsonReader.isLenient = true
            // A literal JSON null gives null from fromJson. The throw sends that case to the
            // fallback parser as well.
            materialAdapter.fromJson(jsonReader) ?: throw IllegalArgumentException("JSON parsed to null.")
        } catch (e: Exception) {
            try {
                // The fallback supplies "Imported Quiz (<subject>)" when no name key is present,
                // so such input passes the empty-name check below.
                parseMaterialJsonDefensive(cleanStr, normalizedSubject)
            } catch (fallbackEx: Exception) {
                // Only reached when both parsers fail. The message prefers Moshi's error and uses
                // the fallback's only when Moshi gave none.
                throw IllegalArgumentException("Invalid JSON syntax: ${e.localizedMessage ?: fallbackEx.localizedMessage}")
            }
        }

        // 3. Strict Schema Validation
        val materialName = parsedJson.materialName.trim()
        // The name is trimmed before the check and before every use below, so " Unit 1 " is stored
        // as "Unit 1".
        if (materialName.isEmpty()) {
            throw IllegalArgumentException("Validation Error: 'material_name' is empty or missing.")
        }

        // Validation throws at the first bad question, before any database read or write. An empty
        // questions list passes every check.
        parsedJson.questions.forEachIndexed { index, q ->
            val qNum = index + 1
            // Ensure question text is not blank
            if (q.question.trim().isEmpty()) {
                throw IllegalArgumentException("Validation Error: Question #$qNum has empty 'question' text.")
            }

            // Verify options count limits (2 to 6)
            if (q.options.size < 2 || q.options.size > 6) {
                // Bounds are inclusive: 2 and 6 options pass, 1 and 7 fail. The message shows the
                // first 20 characters of the question.
                throw IllegalArgumentException("Validation Error: Question #$qNum ('${q.question.take(20)}...') must have between 2 and 6 options. Found ${q.options.size}.")
            }

            // Ensure any options provided are non-blank
            q.options.forEachIndexed { oIdx, opt ->
                if (opt.trim().isEmpty()) {
                    // The label comes from the index: index 0 is A, and index 2 is C.
                    val optLabel = ('A' + oIdx).toString()
                    throw IllegalArgumentException("Validation Error: Question #$qNum has an empty option ($optLabel).")
                }
            }

            // Verify correct_option fits the question type and the number of options
            val correctOpt = q.correctOption.trim().uppercase()
            // Both are normalised before checking, so correct_option " b " is tested as "B". The
            // type is compared in lower case.
            val qType = q.type.trim().lowercase()
            
            // Example: with 4 options, "tftf" becomes "TFTF" and passes, while "TFT" fails on
            // length and "TFTX" fails on characters.
            if (qType == "multiple_tf") {
                // Must be a string of T/F equal in length to provided option array
                val isTFString = correctOpt.length == q.options.size && correctOpt.all { it == 'T' || it == 'F' }
                if (!isTFString) {
                    throw IllegalArgumentException("Validation Error: Question #$qNum is 'multiple_tf' but 'correct_option' '$correctOpt' is invalid. Must be a string of T/F characters of length ${q.options.size} (e.g. 'TFTF').")
                }
            } else {
                // Check if it's an indexed option character (A, B, C, D, E, F) representing valid options
                val validOptions = (0 until q.options.size).map { ('A' + it).toString() }
                // Every other type, including a blank one, needs a single letter within the option
                // count. With 3 options, A, B and C pass and "D" fails.
                if (!validOptions.contains(correctOpt)) {
                    throw IllegalArgumentException("Validation Error: Question #$qNum has invalid 'correct_option' '$correctOpt'. Must be one of ${validOptions.joinToString(", ")}.")
                }
            }

            // Ensure answer is not blank
            if (q.answer.trim().isEmpty()) {
                // Checked last, so a question with several problems reports the earliest check it
                // fails.
                throw IllegalArgumentException("Validation Error: Question #$qNum has empty 'answer' text.")
            }
        }

        // 4. Build the entities, keeping progress for questions whose id and content are unchanged
        val existingMaterial = quizDao.getMaterialByName(materialName)
        // The stored questions of the same name are the source of the progress carried over below.
        val existingQuestions = quizDao.getQuestionsForMaterial(materialName)
        // Matching is by id only. If stored ids repeat, associateBy keeps the last row for each
        // id.
        val existingQuestionsMap = existingQuestions.associateBy { it.id }

        // Preserve the priority flag if the material already exists
        val preservedPriority = existingMaterial?.isPriority ?: false

        // 5. Material entity, keeping existing stats and study data where the import has none
        val materialEntity = QuizMaterial(
            materialName = materialName,
            subject = normalizedSubject,
            isPastQuestion = isPastQuestion,
            coverageSectionsJson = try {
                // Coverage is stored as JSON array text, with "[]" if writing fails. Around it,
                // priority, accuracy, dates, attempt counts, quizFileName and pdfLastOpened are
                // kept from the stored material. A null study_material keeps the stored study
                // text, while an empty one replaces it with "".
                val type = Types.newParameterizedType(List::class.java, String::class.java)
                val adapter = moshi.adapter<List<String>>(type)
                adapter.toJson(parsedJson.coverageSections)
            } catch (e: Exception) {
                "[]"
            },
            skipped = parsedJson.skipped.trim(),
            isPriority = preservedPriority,
            lastPassAccuracy = existingMaterial?.lastPassAccuracy,
            lastStudiedDate = existingMaterial?.lastStudiedDate,
            totalAttempts = existingMaterial?.totalAttempts ?: 0,
            correctAttempts = existingMaterial?.correctAttempts ?: 0,
            studyText = (parsedJson.studyMaterial?.trim() ?: existingMaterial?.studyText ?: ""),
            quizFileName = quizFileName ?: existingMaterial?.quizFileName,
            pdfLastOpened = existingMaterial?.pdfLastOpened
        )

        // Progress carries over only when the id matches and the trimmed text, type, options and
        // correct letter are all equal. Changing only answer, explanation or sourceSection keeps
        // progress. Changing one option resets the question to unseen with zero counts.
        val questionEntities = parsedJson.questions.map { qJson ->
            val correctOpt = qJson.correctOption.trim().uppercase()
            // Options are trimmed once and used both for the comparison and for the stored row, so
            // the two agree.
            val qOpts = qJson.options.map { it.trim() }
            
            // Merge progress if the id matches and the question is unchanged, otherwise default clean unseen state.
            val existingQ = existingQuestionsMap[qJson.id]
            // Missing options A to D compare against "", and missing E and F against null. A
            // 4-option question matches only a stored row whose optionE and optionF are null.
            val studyStatus = if (existingQ != null && 
                                  existingQ.question == qJson.question.trim() && 
                                  existingQ.type == qJson.type.trim().lowercase() &&
                                  existingQ.optionA == (qOpts.getOrNull(0) ?: "") &&
                                  existingQ.optionB == (qOpts.getOrNull(1) ?: "") &&
                                  existingQ.optionC == (qOpts.getOrNull(2) ?: "") &&
                                  existingQ.optionD == (qOpts.getOrNull(3) ?: "") &&
                                  existingQ.optionE == (qOpts.getOrNull(4) ?: null) &&
                                  existingQ.optionF == (qOpts.getOrNull(5) ?: null) &&
                                  existingQ.correctOption == correctOpt
            ) {
                // The same match condition guards lastSelectedOption, timesAttempted and
                // timesCorrect below. All four copies must stay identical so a question keeps
                // either all of its progress or none.
                existingQ.studyStatus
            } else {
                "unseen"
            }

            // Preserve tapped manual choices
            val lastSelected = if (existingQ != null && 
                                  existingQ.question == qJson.question.trim() && 
                                  existingQ.type == qJson.type.trim().lowercase() &&
                                  existingQ.optionA == (qOpts.getOrNull(0) ?: "") &&
                                  existingQ.optionB == (qOpts.getOrNull(1) ?: "") &&
                                  existingQ.optionC == (qOpts.getOrNull(2) ?: "") &&
                                  existingQ.optionD == (qOpts.getOrNull(3) ?: "") &&
                                  existingQ.optionE == (qOpts.getOrNull(4) ?: null) &&
                                  existingQ.optionF == (qOpts.getOrNull(5) ?: null) &&
                                  existingQ.correctOption == correctOpt
            ) {
                // Without a match, the last tapped choice is cleared, so an old letter cannot
                // point at a changed option.
                existingQ.lastSelectedOption
            } else {
                null
            }

            // Preserve stat counts
            val preservedAttempted = if (existingQ != null && 
                                        existingQ.question == qJson.question.trim() && 
                                        existingQ.type == qJson.type.trim().lowercase() &&
                                        existingQ.optionA == (qOpts.getOrNull(0) ?: "") &&
                                        existingQ.optionB == (qOpts.getOrNull(1) ?: "") &&
                                        existingQ.optionC == (qOpts.getOrNull(2) ?: "") &&
                                        existingQ.optionD == (qOpts.getOrNull(3) ?: "") &&
                                        existingQ.optionE == (qOpts.getOrNull(4) ?: null) &&
                                        existingQ.optionF == (qOpts.getOrNull(5) ?: null) &&
                                        existingQ.correctOption == correctOpt
            ) {
                // Attempt counts restart at 0 for new or changed questions.
                existingQ.timesAttempted
            } else {
                0
            }

            val preservedCorrect = if (existingQ != null && 
                                      existingQ.question == qJson.question.trim() && 
                                      existingQ.type == qJson.type.trim().lowercase() &&
                                      existingQ.optionA == (qOpts.getOrNull(0) ?: "") &&
                                      existingQ.optionB == (qOpts.getOrNull(1) ?: "") &&
                                      existingQ.optionC == (qOpts.getOrNull(2) ?: "") &&
                                      existingQ.optionD == (qOpts.getOrNull(3) ?: "") &&
                                      existingQ.optionE == (qOpts.getOrNull(4) ?: null) &&
                                      existingQ.optionF == (qOpts.getOrNull(5) ?: null) &&
                                      existingQ.correctOption == correctOpt
            ) {
                // timesCorrect follows the same rule as timesAttempted, so timesCorrect never
                // exceeds timesAttempted unless stored values already did.
                existingQ.timesCorrect
            } else {
                0
            }

            // The question id comes from the JSON. Example: with 2 options, optionC and optionD
            // are "" while optionE and optionF are null.
            QuizQuestion(
                materialName = materialName,
                id = qJson.id,
                type = qJson.type.trim().lowercase(),
                sourceSection = qJson.sourceSection.trim(),
                question = qJson.question.trim(),
                optionA = qOpts.getOrNull(0) ?: "",
                optionB = qOpts.getOrNull(1) ?: "",
                optionC = qOpts.getOrNull(2) ?: "",
                optionD = qOpts.getOrNull(3) ?: "",
                optionE = qOpts.getOrNull(4),
                optionF = qOpts.getOrNull(5),
                correctOption = correctOpt,
                answer = qJson.answer.trim(),
                explanation = qJson.explanation.trim(),
                studyStatus = studyStatus,
                lastSelectedOption = lastSelected,
                timesAttempted = preservedAttempted,
                timesCorrect = preservedCorrect
            )
        }

        // Write validated rows cleanly
        quizDao.deleteQuestionsForMaterial(materialName)
        // The material's old questions are deleted just before this, so ids left out of the import
        // do not remain. Then the material is written, and then its questions.
        quizDao.insertMaterial(materialEntity)
        quizDao.insertQuestions(questionEntities)

        // Returns the trimmed name taken from the JSON, not anything the caller passed. Callers
        // should open the material under this name.
        materialName
    }

    suspend fun importReadingOnlyMaterial(
        materialName: String,
        subject: String,
        isPastQuestion: Boolean,
        quizFileName: String,
        studyText: String = ""
    ): String = withContext(Dispatchers.IO) {
        // The subject is canonicalised, but materialName is used exactly as passed, without
        // trimming.
        val normalizedSubject = normalizeSubjectName(subject)
        val existingMaterial = quizDao.getMaterialByName(materialName)
        // Only creates the material. An existing one is left untouched, including its subject,
        // flag and quizFileName.
        if (existingMaterial == null) {
            // With empty studyText, a placeholder text made from the name is stored, such as
            // "Study Material: Unit 1".
            val materialToSave = QuizMaterial(
                materialName = materialName,
                subject = normalizedSubject,
                isPastQuestion = isPastQuestion,
                coverageSectionsJson = "[]",
                skipped = "",
                studyText = studyText.ifEmpty { "Study Material: $materialName" },
                quizFileName = quizFileName
            )
            quizDao.insertMaterial(materialToSave)
        }
        materialName
    }

    /**
     * Reads with org.json and accepts several key spellings. A root that starts with neither { nor
     * [ yields the default name and no questions, not an exception.
     */
    private fun parseMaterialJsonDefensive(jsonStr: String, fallbackSubject: String): MaterialJson {
        val trimmed = jsonStr.trim()
        // The default name, used when no name key is found or the root is an array.
        var name = "Imported Quiz ($fallbackSubject)"
        val coverage = mutableListOf<String>()
        var studyText: String? = null
        var skipped = ""
        val questions = mutableListOf<QuestionJson>()

        if (trimmed.startsWith("{")) {
            val rootObj = JSONObject(trimmed)
            // Keys are tried in order: material_name, then materialName, then title. A blank value
            // moves on to the next key.
            name = rootObj.optString("material_name", "")
                .ifBlank { rootObj.optString("materialName", "") }
                .ifBlank { rootObj.optString("title", "") }
                .ifBlank { name }

            // Accepts either an array, whose blank entries are dropped, or a single non-blank
            // string that becomes a one-item list.
            val covArr = rootObj.opt("coverage_sections")
                ?: rootObj.opt("coverageSections")
            if (covArr is JSONArray) {
                for (i in 0 until covArr.length()) {
                    covArr.optString(i, "").trim().takeIf { it.isNotEmpty() }?.let { coverage.add(it) }
                }
            } else if (covArr is String && covArr.isNotBlank()) {
                coverage.add(covArr.trim())
            }

            // The first present key wins. An explicit null under study_material stops the search
            // there and leaves studyText null. A non-string value becomes its JSON text.
            val smVal = rootObj.opt("study_material")
                ?: rootObj.opt("studyMaterial")
                ?: rootObj.opt("studyText")
            if (smVal != null && smVal != JSONObject.NULL) {
                studyText = smVal.toString().trim()
            }

            skipped = rootObj.optString("skipped", "")

            // A missing or non-array questions key yields zero questions, not an error.
            val qArr = rootObj.optJSONArray("questions") ?: JSONArray()
            for (i in 0 until qArr.length()) {
                // Non-object entries are skipped, but they still advance i, and that affects
                // default ids.
                val qObj = qArr.optJSONObject(i) ?: continue
                // A missing id becomes the 1-based position. Example: the third entry with no id
                // gets 3.
                val id = qObj.optInt("id", i + 1)
                // A missing type becomes "recall", which validation treats as a letter-answer
                // type.
                val type = qObj.optString("type", "recall").trim().lowercase()
                val source = qObj.optString("source_section", "")
                    .ifBlank { qObj.optString("sourceSection", "") }
                val qText = qObj.optString("question", "").trim()
                
                // Blank questions are dropped silently here. Moshi-parsed input would be rejected
                // for them during validation.
                if (qText.isBlank()) continue

                val options = mutableListOf<String>()
                val optArr = qObj.optJSONArray("options")
                // An options array is preferred. Blank entries are dropped and later ones shift,
                // so ["a","","c"] becomes ["a","c"], and correct_option is not adjusted.
                if (optArr != null && optArr.length() > 0) {
                    for (j in 0 until optArr.length()) {
                        optArr.optString(j, "").trim().takeIf { it.isNotEmpty() }?.let { options.add(it) }
                    }
                } else {
                    // Each letter tries the camelCase key, then the snake_case one. Up to six
                    // letters are read on this object-root path.
                    val optA = qObj.optString("optionA", "").ifBlank { qObj.optString("option_a", "") }.trim()
                    val optB = qObj.optString("optionB", "").ifBlank { qObj.optString("option_b", "") }.trim()
                    val optC = qObj.optString("optionC", "").ifBlank { qObj.optString("option_c", "") }.trim()
                    val optD = qObj.optString("optionD", "").ifBlank { qObj.optString("option_d", "") }.trim()
                    val optE = qObj.optString("optionE", "").ifBlank { qObj.optString("option_e", "") }.trim()
                    val optF = qObj.optString("optionF", "").ifBlank { qObj.optString("option_f", "") }.trim()
                    if (optA.isNotEmpty()) options.add(optA)
                    if (optB.isNotEmpty()) options.add(optB)
                    if (optC.isNotEmpty()) options.add(optC)
                    if (optD.isNotEmpty()) options.add(optD)
                    if (optE.isNotEmpty()) options.add(optE)
                    if (optF.isNotEmpty()) options.add(optF)
                }

                // Too few options: treat the question as true/false
                if (options.size < 2) {
                    // Fewer than two options are replaced by True/False. A lone optionA is
                    // discarded and the list becomes ["True","False"].
                    options.clear()
                    options.add("True")
                    options.add("False")
                }

                // correct_option is tried first, then correctOption, which defaults to "A". The
                // value is normalised the same way validation expects.
                val correctOption = qObj.optString("correct_option", "")
                    .ifBlank { qObj.optString("correctOption", "A") }
                    .trim()
                    .uppercase()

                // A missing or null answer becomes "Option " plus the letter, so a correct option
                // B gives "Option B". Numbers become their text.
                val answer = qObj.opt("answer")?.let { if (it == JSONObject.NULL) "Option $correctOption" else it.toString().trim() } ?: "Option $correctOption"
                val explanation = qObj.opt("explanation")?.let { if (it == JSONObject.NULL) "" else it.toString().trim() } ?: ""

                // QuestionJson is built positionally, so the argument order must follow its
                // constructor.
                questions.add(QuestionJson(id, type, source, qText, options, correctOption, answer, explanation))
            }
        } else if (trimmed.startsWith("[")) {
            // Array root: the list holds the questions only, so the name stays the default and no
            // coverage or study text is read.
            val qArr = JSONArray(trimmed)
            for (i in 0 until qArr.length()) {
                val qObj = qArr.optJSONObject(i) ?: continue
                val id = qObj.optInt("id", i + 1)
                val type = qObj.optString("type", "recall").trim().lowercase()
                val qText = qObj.optString("question", "").trim()
                
                if (qText.isBlank()) continue

                val options = mutableListOf<String>()
                val optArr = qObj.optJSONArray("options")
                if (optArr != null && optArr.length() > 0) {
                    for (j in 0 until optArr.length()) {
                        optArr.optString(j, "").trim().takeIf { it.isNotEmpty() }?.let { options.add(it) }
                    }
                } else {
                    // This path reads only the letters A to D from per-letter keys. E and F keys
                    // are ignored.
                    val optA = qObj.optString("optionA", "").ifBlank { qObj.optString("option_a", "") }.trim()
                    val optB = qObj.optString("optionB", "").ifBlank { qObj.optString("option_b", "") }.trim()
                    val optC = qObj.optString("optionC", "").ifBlank { qObj.optString("option_c", "") }.trim()
                    val optD = qObj.optString("optionD", "").ifBlank { qObj.optString("option_d", "") }.trim()
                    if (optA.isNotEmpty()) options.add(optA)
                    if (optB.isNotEmpty()) options.add(optB)
                    if (optC.isNotEmpty()) options.add(optC)
                    if (optD.isNotEmpty()) options.add(optD)
                }

                // Too few options: treat the question as true/false
                if (options.size < 2) {
                    options.clear()
                    options.add("True")
                    options.add("False")
                }

                val correctOption = qObj.optString("correct_option", "")
                    .ifBlank { qObj.optString("correctOption", "A") }
                    .trim()
                    .uppercase()

                val answer = qObj.opt("answer")?.let { if (it == JSONObject.NULL) "Option $correctOption" else it.toString().trim() } ?: "Option $correctOption"
                val explanation = qObj.opt("explanation")?.let { if (it == JSONObject.NULL) "" else it.toString().trim() } ?: ""

                // Array-root questions have no source_section lookup and always get "".
                questions.add(QuestionJson(id, type, "", qText, options, correctOption, answer, explanation))
            }
        }

        // Built positionally. The third argument is passed empty and the rest come from the values
        // gathered above.
        return MaterialJson(name, coverage, emptyList(), skipped, studyText, questions)
    }

    // Exports a material (falling back to the workspace copy) with all its questions as JSON.
    suspend fun exportMaterialJson(materialName: String): String = withContext(Dispatchers.IO) {
        // The core table is checked first. A workspace material with the same name is copied field
        // by field into a QuizMaterial. Throws when neither table has the name.
        val mat = quizDao.getMaterialByName(materialName) ?: quizDao.getWorkspaceMaterialByName(materialName)?.let {
            QuizMaterial(
                materialName = it.materialName,
                subject = it.subject,
                isPastQuestion = it.isPastQuestion,
                coverageSectionsJson = it.coverageSectionsJson,
                skipped = it.skipped,
                isPriority = it.isPriority,
                lastPassAccuracy = it.lastPassAccuracy,
                lastStudiedDate = it.lastStudiedDate,
                totalAttempts = it.totalAttempts,
                correctAttempts = it.correctAttempts,
                studyText = it.studyText,
                quizFileName = it.quizFileName,
                pdfLastOpened = it.pdfLastOpened
            )
        } ?: throw IllegalArgumentException("Material not found: $materialName")

        // The fallback is based on an empty result, not on which table the material came from. A
        // core material with no questions exports any workspace questions of the same name.
        val questions = quizDao.getQuestionsForMaterial(materialName).ifEmpty {
            quizDao.getWorkspaceQuestionsForMaterial(materialName).map { it.toQuizQuestion() }
        }

        // Stored coverage text that is unreadable or null becomes an empty list, so export does
        // not fail on it.
        val coverageSections = try {
            val type = Types.newParameterizedType(List::class.java, String::class.java)
            val adapter = moshi.adapter<List<String>>(type)
            adapter.fromJson(mat.coverageSectionsJson) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }

        // Options A and B are always written, even when empty. C to F are written only when
        // non-empty, so a 2-option question exports two options.
        val qJsonList = questions.map { q ->
            QuestionJson(
                id = q.id,
                type = q.type,
                sourceSection = q.sourceSection,
                question = q.question,
                options = listOfNotNull(
                    q.optionA,
                    q.optionB,
                    q.optionC.takeIf { it.isNotEmpty() },
                    q.optionD.takeIf { it.isNotEmpty() },
                    q.optionE?.takeIf { it.isNotEmpty() },
                    q.optionF?.takeIf { it.isNotEmpty() },
                ),
                correctOption = q.correctOption,
                answer = q.answer,
                explanation = q.explanation
            )
        }

        // The coverage sections are written under coverage_sections.
        val matJson = MaterialJson(
            materialName = mat.materialName,
            coverageSections = coverageSections,
            skipped = mat.skipped,
            studyMaterial = mat.studyText,
            questions = qJsonList
        )

        // Serialised with the same adapter that importMaterialJson reads first.
        materialAdapter.toJson(matJson)
    }

    // ===== FLASHCARD OPERATIONS =====
    fun getFlashcardsForSubjectFlow(subjectName: String): Flow<List<Flashcard>> {
        // The subject name serves as the deck name for the DAO lookup.
        return quizDao.getFlashcardsForDeckFlow(subjectName)
    }

    /**
     * One-shot form of the deck query, run on IO.
     */
    suspend fun getFlashcardsForSubject(subjectName: String): List<Flashcard> = withContext(Dispatchers.IO) {
        quizDao.getFlashcardsForDeck(subjectName)
    }

    suspend fun getAllFlashcards(): List<Flashcard> = withContext(Dispatchers.IO) {
        quizDao.getAllFlashcards()
    }

    suspend fun insertFlashcard(flashcard: Flashcard): Unit = withContext(Dispatchers.IO) {
        // Written as given. The DAO decides what happens to an existing flashcard with the same
        // key.
        quizDao.insertFlashcard(flashcard)
    }

    suspend fun deleteFlashcard(id: String): Unit = withContext(Dispatchers.IO) {
        quizDao.deleteFlashcardById(id)
    }


    suspend fun deleteFlashcardsForSubject(subjectName: String) {
        // Fully qualified, but the same withContext and IO dispatcher as the imported names used
        // elsewhere.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            quizDao.deleteFlashcardsForDeck(subjectName)
        }
    }

    /**
     * A per-workspace stats flow, not shared, so each collector runs its own query.
     */
    fun getWorkspaceMaterialsWithStatsByWorkspaceFlow(workspaceId: String): Flow<List<MaterialWithStats>> =
        quizDao.getWorkspaceMaterialsWithStatsByWorkspaceFlow(workspaceId)

    suspend fun getWorkspaceMaterialsByWorkspace(workspaceId: String): List<WorkspaceMaterial> =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Scoped by workspaceId, unlike getAllWorkspaceMaterials, which spans every workspace.
            quizDao.getWorkspaceMaterialsByWorkspace(workspaceId)
        }

    suspend fun getWorkspaceQuestionsByWorkspace(workspaceId: String): List<WorkspaceQuestion> =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            quizDao.getWorkspaceQuestionsByWorkspace(workspaceId)
        }

    suspend fun getWorkspaceQuestionsForMaterials(materialNames: List<String>): List<WorkspaceQuestion> =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Builds a WorkspaceQuestionsForMaterialsRunner from the names and this repository,
            // and invokes it at once on IO.
            WorkspaceQuestionsForMaterialsRunner(materialNames, this@QuizRepository)()
        }

    fun getFlashcardsForWorkspaceAndDeckFlow(workspaceId: String, deckName: String): Flow<List<Flashcard>> =
        quizDao.getFlashcardsForWorkspaceAndDeckFlow(workspaceId, deckName)

    /**
     * Every flashcard of one workspace. The flow above narrows this to a single deck.
     */
    fun getFlashcardsForWorkspaceFlow(workspaceId: String): Flow<List<Flashcard>> =
        quizDao.getFlashcardsForWorkspaceFlow(workspaceId)

    suspend fun deleteWorkspaceData(workspaceId: String) {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Clears one workspace in three steps: materials, then questions, then flashcards.
            // Each step is matched by workspaceId, not by material name as in
            // deleteWorkspaceMaterial.
            quizDao.deleteMaterialsForWorkspace(workspaceId)
            quizDao.deleteQuestionsForWorkspace(workspaceId)
            quizDao.deleteFlashcardsForWorkspace(workspaceId)
        }
    }
}
