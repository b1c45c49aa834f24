/*
 * Defines the Room DAO for the quiz app's data: the core library, the per-workspace copies of
 * materials and questions, mnemonics, diagram images, hidden core items and flashcards. Methods
 * that return Flow re-emit whenever Room sees a write to a table they read, while suspend methods
 * read once; many queries come in both forms. Questions find their material only through the
 * materialName string. Deletes that touch two tables are @Transaction default methods that clear
 * questions before materials, so a subquery or name lookup on materials still sees the rows it
 * needs.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Room data access for two parallel sets of tables: the core library (quiz_materials,
 * quiz_questions) and workspaces (workspace_materials, workspace_questions), plus mnemonics,
 * images, hidden items and flashcards. Questions link to their material by materialName.
 */
@Dao
interface QuizDao {
    // ---- Tables / Core Quiz App Library ----
    @Query(
        """
        SELECT
            m.*,
            COUNT(q.id) AS questionCount,
            COALESCE(SUM(q.studyStatus != 'unseen'), 0) AS answeredCount,
            COALESCE(SUM(q.studyStatus = 'got_it'), 0) AS gotItCount,
            COALESCE(SUM(q.type LIKE '%recall%'), 0) AS recallCount,
            COALESCE(SUM(q.type LIKE '%vignette%'), 0) AS vignetteCount
        FROM quiz_materials m
        LEFT JOIN quiz_questions q ON m.materialName = q.materialName
        GROUP BY m.materialName
        ORDER BY m.materialName
    """
    )
    /**
     * The LEFT JOIN keeps materials that have no questions. COUNT(q.id) skips the null join row,
     * so such a material reports 0 rather than 1, and COALESCE turns the null SUM into 0. SUM adds
     * each comparison as 0/1, so 3 questions of which 2 are "got_it" and 1 "missed" give
     * questionCount 3, answeredCount 3 and gotItCount 2. Materials come in name order.
     */
    fun getMaterialsWithStatsFlow(): Flow<List<MaterialWithStats>>

    @Query(
        """
        SELECT
            COALESCE((SELECT COUNT(*) FROM quiz_materials), 0) AS totalMaterials,
            COALESCE((SELECT COUNT(*) FROM quiz_questions), 0) AS totalQuestions,
            COALESCE((SELECT COUNT(*) FROM quiz_questions WHERE studyStatus = 'unseen'), 0) AS totalUnseen,
            COALESCE((SELECT COUNT(*) FROM quiz_questions WHERE studyStatus = 'missed'), 0) AS totalMissed,
            COALESCE((SELECT COUNT(*) FROM quiz_questions WHERE studyStatus = 'got_it'), 0) AS totalGotIt
    """
    )
    /**
     * Each figure comes from its own subquery, so empty tables still give one row of zeros. The
     * last three count questions by studyStatus: "unseen", "missed" and "got_it".
     */
    fun getGlobalStatsFlow(): Flow<GlobalStats>

    /**
     * No ORDER BY, so rows come in whatever order SQLite returns them; callers that need a stable
     * order must sort.
     */
    @Query("SELECT * FROM quiz_materials")
    suspend fun getAllMaterials(): List<QuizMaterial>

    /**
     * Returns null when no material has this name; the Flow variant below emits null in that case
     * and emits again once a matching row is written.
     */
    @Query("SELECT * FROM quiz_materials WHERE materialName = :materialName LIMIT 1")
    suspend fun getMaterialByName(materialName: String): QuizMaterial?

    @Query("SELECT * FROM quiz_materials WHERE materialName = :materialName LIMIT 1")
    fun getMaterialByNameFlow(materialName: String): Flow<QuizMaterial?>

    /**
     * Exact match on the stored subject, so a legacy key such as "surgery" is not returned for
     * "Surgery" until fixAllSubjectNames has run.
     */
    @Query("SELECT * FROM quiz_materials WHERE subject = :subject")
    suspend fun getMaterialsForSubject(subject: String): List<QuizMaterial>

    /**
     * Once fixAllSubjectNames has run, both "obstetrics_gynaecology" and "obstetrics_gynecology"
     * become "Obstetrics & Gynaecology" and appear here only once.
     */
    @Query("SELECT DISTINCT subject FROM quiz_materials")
    suspend fun getDistinctCoreSubjects(): List<String>

    @Query("SELECT DISTINCT subject FROM quiz_materials")
    fun getDistinctCoreSubjectsFlow(): Flow<List<String>>

    /**
     * Matches on the materialName text column; no ordering is applied.
     */
    @Query("SELECT * FROM quiz_questions WHERE materialName = :materialName")
    suspend fun getQuestionsForMaterial(materialName: String): List<QuizQuestion>

    /**
     * REPLACE means inserting a material whose key already exists overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMaterial(material: QuizMaterial)

    /**
     * REPLACE applies row by row, so a re-imported batch overwrites the questions whose keys match
     * and adds the rest.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuestions(questions: List<QuizQuestion>)

    /**
     * Room matches the row by primary key; if no row has that key, nothing changes and no error is
     * raised.
     */
    @Update
    suspend fun updateQuestion(question: QuizQuestion)

    @Update
    suspend fun updateMaterial(material: QuizMaterial)

    /**
     * Removes only the material row; deleteMaterialAndQuestions pairs it with the question delete.
     */
    @Query("DELETE FROM quiz_materials WHERE materialName = :materialName")
    suspend fun deleteMaterialByName(materialName: String)

    @Query("DELETE FROM quiz_questions WHERE materialName = :materialName")
    suspend fun deleteQuestionsForMaterial(materialName: String)

    @Query("DELETE FROM quiz_questions")
    suspend fun deleteAllQuestions()

    @Query("DELETE FROM quiz_materials")
    suspend fun deleteAllMaterials()

    /**
     * Room binds the Boolean as 0 or 1, the same way it stores Boolean columns, so the subquery
     * picks either the past-question materials or the others, never both.
     */
    @Query("DELETE FROM quiz_questions WHERE materialName IN (SELECT materialName FROM quiz_materials WHERE subject = :subject AND isPastQuestion = :isPastQuestion)")
    suspend fun deleteQuestionsForSubjectCategory(subject: String, isPastQuestion: Boolean)

    /**
     * Run this only after deleteQuestionsForSubjectCategory, because that query finds its
     * questions through these material rows.
     */
    @Query("DELETE FROM quiz_materials WHERE subject = :subject AND isPastQuestion = :isPastQuestion")
    suspend fun deleteMaterialsForSubjectCategory(subject: String, isPastQuestion: Boolean)

    /**
     * Every material with oldSubject is renamed; if newSubject already exists the two groups merge
     * into one subject, and if oldSubject matches nothing the update is a no-op.
     */
    @Query("UPDATE quiz_materials SET subject = :newSubject WHERE subject = :oldSubject")
    suspend fun updateCoreSubjectName(oldSubject: String, newSubject: String)

    /**
     * Both deletes commit together, so an observer never sees materials whose questions are
     * already gone.
     */
    @Transaction
    suspend fun clearAllQuizData() {
        deleteAllQuestions()
        deleteAllMaterials()
    }

    /**
     * Runs the two single-table deletes as one transaction, so a failure in either leaves both
     * tables unchanged.
     */
    @Transaction
    suspend fun deleteMaterialAndQuestions(materialName: String) {
        // Questions go first, mirroring the order used by the other paired deletes.
        deleteQuestionsForMaterial(materialName)
        deleteMaterialByName(materialName)
    }

    // Questions go first so the subject lookup on materials still finds them
    @Transaction
    suspend fun deleteSubjectCategoryData(subject: String, isPastQuestion: Boolean) {
        deleteQuestionsForSubjectCategory(subject, isPastQuestion)
        deleteMaterialsForSubjectCategory(subject, isPastQuestion)
    }

    // Maps legacy snake_case subject keys to their display names
    @Transaction
    suspend fun fixAllSubjectNames() {
        // Each update changes nothing when no row holds the old key, so calling this method again
        // is harmless.
        updateCoreSubjectName("community_medicine", "Community Medicine")
        updateCoreSubjectName("obstetrics_gynaecology", "Obstetrics & Gynaecology")
        // Both spellings map to the same display name, so materials stored under either end up in
        // one subject.
        updateCoreSubjectName("obstetrics_gynecology", "Obstetrics & Gynaecology")
        updateCoreSubjectName("internal_medicine", "Internal Medicine")
        updateCoreSubjectName("pediatrics", "Pediatrics")
        updateCoreSubjectName("surgery", "Surgery")
        // The same mapping is applied to workspace_materials; only the materials tables are
        // updated here.
        updateWorkspaceSubjectName("community_medicine", "Community Medicine")
        updateWorkspaceSubjectName("obstetrics_gynaecology", "Obstetrics & Gynaecology")
        updateWorkspaceSubjectName("obstetrics_gynecology", "Obstetrics & Gynaecology")
        updateWorkspaceSubjectName("internal_medicine", "Internal Medicine")
        updateWorkspaceSubjectName("pediatrics", "Pediatrics")
        updateWorkspaceSubjectName("surgery", "Surgery")
    }


    // ---- Answer Memory & Mnemonics ----
    @Query("SELECT * FROM question_mnemonics WHERE materialName = :materialName AND questionId = :questionId LIMIT 1")
    suspend fun getQuestionMnemonic(materialName: String, questionId: Int): QuestionMnemonicEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuestionMnemonic(mnemonic: QuestionMnemonicEntity)

    // ---- Study Diagram Images ----
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCoreQuestionImages(images: List<CoreQuestionImage>)

    /**
     * REPLACE lets a question's images be written again without a conflict on an existing key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWorkspaceQuestionImages(images: List<WorkspaceQuestionImage>)

    /**
     * Rows come in displayOrder, then in ascending id order, so the order is stable between calls.
     */
    @Query("SELECT * FROM core_question_images WHERE materialName = :materialName AND questionId = :questionId ORDER BY displayOrder ASC, id ASC")
    suspend fun getCoreQuestionImages(materialName: String, questionId: Int): List<CoreQuestionImage>

    /**
     * Ordered the same way as the core image query, by displayOrder and then by id.
     */
    @Query("SELECT * FROM workspace_question_images WHERE materialName = :materialName AND questionId = :questionId ORDER BY displayOrder ASC, id ASC")
    suspend fun getWorkspaceQuestionImages(materialName: String, questionId: Int): List<WorkspaceQuestionImage>

    // ---- Hidden Core Subject Items ----
    @Query("SELECT * FROM core_hidden_items")
    fun getHiddenCoreItemsFlow(): Flow<List<CoreHiddenItem>>

    /**
     * Emits just the names, a new list on each change to core_hidden_items.
     */
    @Query("SELECT materialName FROM core_hidden_items")
    fun getHiddenCoreItemNamesFlow(): Flow<List<String>>

    /**
     * One-off snapshot of the same names for code that is not collecting a Flow.
     */
    @Query("SELECT materialName FROM core_hidden_items")
    suspend fun getHiddenCoreItemNames(): List<String>

    /**
     * With REPLACE, hiding an item that is already hidden rewrites its row rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHiddenCoreItem(item: CoreHiddenItem)

    /**
     * Unhides by name, removing every row that has that materialName.
     */
    @Query("DELETE FROM core_hidden_items WHERE materialName = :materialName")
    suspend fun deleteHiddenCoreItem(materialName: String)

    @Query("DELETE FROM core_hidden_items")
    suspend fun deleteAllHiddenCoreItems()


    // ---- Workspace Management Controls ----
    @Query(
        """
        SELECT
            wm.*,
            COUNT(wq.id) AS questionCount,
            COALESCE(SUM(wq.studyStatus != 'unseen'), 0) AS answeredCount,
            COALESCE(SUM(wq.studyStatus = 'got_it'), 0) AS gotItCount,
            COALESCE(SUM(wq.type LIKE '%recall%'), 0) AS recallCount,
            COALESCE(SUM(wq.type LIKE '%vignette%'), 0) AS vignetteCount
        FROM workspace_materials wm
        LEFT JOIN workspace_questions wq ON wm.materialName = wq.materialName
        GROUP BY wm.materialName
        ORDER BY wm.createdAt DESC
    """
    )
    /**
     * Counts exactly as getMaterialsWithStatsFlow does, but over the workspace tables and newest
     * first by createdAt instead of by name.
     */
    fun getWorkspaceMaterialsWithStatsFlow(): Flow<List<MaterialWithStats>>

    @Query(
        """
        SELECT
            wm.*,
            COUNT(wq.id) AS questionCount,
            COALESCE(SUM(wq.studyStatus != 'unseen'), 0) AS answeredCount,
            COALESCE(SUM(wq.studyStatus = 'got_it'), 0) AS gotItCount,
            COALESCE(SUM(wq.type LIKE '%recall%'), 0) AS recallCount,
            COALESCE(SUM(wq.type LIKE '%vignette%'), 0) AS vignetteCount
        FROM workspace_materials wm
        LEFT JOIN workspace_questions wq ON wm.materialName = wq.materialName
        WHERE wm.workspaceId = :workspaceId
        GROUP BY wm.materialName
        ORDER BY wm.createdAt DESC
    """
    )
    /**
     * The WHERE clause filters materials before grouping, so a workspace with no materials yields
     * an empty list, while one whose materials have no questions still lists them with zero
     * counts.
     */
    fun getWorkspaceMaterialsWithStatsByWorkspaceFlow(workspaceId: String): Flow<List<MaterialWithStats>>

    @Query(
        """
        SELECT
            COALESCE((SELECT COUNT(*) FROM workspace_materials), 0) AS totalMaterials,
            COALESCE((SELECT COUNT(*) FROM workspace_questions), 0) AS totalQuestions,
            COALESCE((SELECT COUNT(*) FROM workspace_questions WHERE studyStatus = 'unseen'), 0) AS totalUnseen,
            COALESCE((SELECT COUNT(*) FROM workspace_questions WHERE studyStatus = 'missed'), 0) AS totalMissed,
            COALESCE((SELECT COUNT(*) FROM workspace_questions WHERE studyStatus = 'got_it'), 0) AS totalGotIt
    """
    )
    /**
     * Covers every workspace, counted the same way as the core totals.
     */
    fun getWorkspaceGlobalStatsFlow(): Flow<GlobalStats>

    /**
     * Newest material first, matching the stats queries above.
     */
    @Query("SELECT * FROM workspace_materials WHERE workspaceId = :workspaceId ORDER BY createdAt DESC")
    fun getWorkspaceMaterialsByWorkspaceFlow(workspaceId: String): Flow<List<WorkspaceMaterial>>

    /**
     * Spans every workspace, unordered.
     */
    @Query("SELECT * FROM workspace_materials")
    fun getAllWorkspaceMaterialsFlow(): Flow<List<WorkspaceMaterial>>

    @Query("SELECT * FROM workspace_materials")
    suspend fun getAllWorkspaceMaterials(): List<WorkspaceMaterial>

    @Query("SELECT * FROM workspace_materials WHERE workspaceId = :workspaceId")
    suspend fun getWorkspaceMaterialsByWorkspace(workspaceId: String): List<WorkspaceMaterial>

    /**
     * Returns null when the name is absent; it is not filtered by workspace, so it returns the
     * first matching row found.
     */
    @Query("SELECT * FROM workspace_materials WHERE materialName = :materialName LIMIT 1")
    suspend fun getWorkspaceMaterialByName(materialName: String): WorkspaceMaterial?

    @Query("SELECT * FROM workspace_materials WHERE materialName = :materialName LIMIT 1")
    fun getWorkspaceMaterialByNameFlow(materialName: String): Flow<WorkspaceMaterial?>

    /**
     * Distinct subjects across all workspaces, unordered.
     */
    @Query("SELECT DISTINCT subject FROM workspace_materials")
    suspend fun getDistinctWorkspaceSubjects(): List<String>

    @Query("SELECT DISTINCT subject FROM workspace_materials")
    fun getDistinctWorkspaceSubjectsFlow(): Flow<List<String>>

    /**
     * Limits the distinct subjects to one workspace's materials.
     */
    @Query("SELECT DISTINCT subject FROM workspace_materials WHERE workspaceId = :workspaceId")
    fun getDistinctWorkspaceSubjectsByWorkspaceFlow(workspaceId: String): Flow<List<String>>

    /**
     * Filters on the question's own workspaceId column, not on its material.
     */
    @Query("SELECT * FROM workspace_questions WHERE workspaceId = :workspaceId")
    fun getWorkspaceQuestionsByWorkspaceFlow(workspaceId: String): Flow<List<WorkspaceQuestion>>

    @Query("SELECT * FROM workspace_questions")
    fun getAllWorkspaceQuestionsFlow(): Flow<List<WorkspaceQuestion>>

    @Query("SELECT * FROM workspace_questions")
    suspend fun getAllWorkspaceQuestions(): List<WorkspaceQuestion>

    @Query("SELECT * FROM workspace_questions WHERE workspaceId = :workspaceId")
    suspend fun getWorkspaceQuestionsByWorkspace(workspaceId: String): List<WorkspaceQuestion>

    /**
     * Matches by materialName alone, across every workspace.
     */
    @Query("SELECT * FROM workspace_questions WHERE materialName = :materialName")
    suspend fun getWorkspaceQuestionsForMaterial(materialName: String): List<WorkspaceQuestion>

    @Query("SELECT * FROM workspace_questions WHERE materialName = :materialName")
    fun getWorkspaceQuestionsForMaterialFlow(materialName: String): Flow<List<WorkspaceQuestion>>

    /**
     * Room expands the list into one bind placeholder per element.
     */
    @Query("SELECT * FROM workspace_questions WHERE materialName IN (:materialNames)")
    suspend fun getWorkspaceQuestionsForMaterials(materialNames: List<String>): List<WorkspaceQuestion>

    @Query("SELECT * FROM workspace_questions WHERE materialName IN (:materialNames)")
    fun getWorkspaceQuestionsForMaterialsFlow(materialNames: List<String>): Flow<List<WorkspaceQuestion>>

    /**
     * REPLACE overwrites a workspace material whose key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWorkspaceMaterial(material: WorkspaceMaterial)

    /**
     * REPLACE applies per row, as for core questions.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWorkspaceQuestions(questions: List<WorkspaceQuestion>)

    @Update
    suspend fun updateWorkspaceMaterial(material: WorkspaceMaterial)

    /**
     * Matched by primary key; has no effect if the question no longer exists.
     */
    @Update
    suspend fun updateWorkspaceQuestion(question: WorkspaceQuestion)

    /**
     * Called by fixAllSubjectNames for each legacy key.
     */
    @Query("UPDATE workspace_materials SET subject = :newSubject WHERE subject = :oldSubject")
    suspend fun updateWorkspaceSubjectName(oldSubject: String, newSubject: String)

    /**
     * Runs the same UPDATE as updateWorkspaceSubjectName, renaming every workspace material with
     * oldSubject.
     */
    @Query("UPDATE workspace_materials SET subject = :newSubject WHERE subject = :oldSubject")
    suspend fun renameWorkspaceSubject(oldSubject: String, newSubject: String)

    @Query("DELETE FROM workspace_materials WHERE materialName = :materialName")
    suspend fun deleteWorkspaceMaterialByName(materialName: String)

    @Query("DELETE FROM workspace_questions WHERE materialName = :materialName")
    suspend fun deleteWorkspaceQuestionsForMaterial(materialName: String)

    /**
     * The subquery reads workspace_materials, so this must run before
     * deleteWorkspaceMaterialsBySubject; deleteWorkspaceSubjectData keeps that order.
     */
    @Query("DELETE FROM workspace_questions WHERE materialName IN (SELECT materialName FROM workspace_materials WHERE subject = :subject)")
    suspend fun deleteWorkspaceQuestionsBySubject(subject: String)

    /**
     * Applies to every workspace that has this subject.
     */
    @Query("DELETE FROM workspace_materials WHERE subject = :subject")
    suspend fun deleteWorkspaceMaterialsBySubject(subject: String)

    @Query("DELETE FROM workspace_questions")
    suspend fun deleteAllWorkspaceQuestions()

    @Query("DELETE FROM workspace_materials")
    suspend fun deleteAllWorkspaceMaterials()

    /**
     * Both deletes commit or roll back together.
     */
    @Transaction
    suspend fun deleteWorkspaceMaterialAndQuestions(materialName: String) {
        // Questions are deleted first, as in the core version.
        deleteWorkspaceQuestionsForMaterial(materialName)
        deleteWorkspaceMaterialByName(materialName)
    }

    /**
     * Empties both workspace tables in one transaction; flashcards and images are left alone.
     */
    @Transaction
    suspend fun clearAllWorkspaceData() {
        deleteAllWorkspaceQuestions()
        deleteAllWorkspaceMaterials()
    }


    // ---- Core Question Loading & Workspace Cleanup ----
    @Query("SELECT * FROM quiz_questions")
    fun getAllQuestionsFlow(): Flow<List<QuizQuestion>>

    /**
     * Snapshot of every core question, unordered.
     */
    @Query("SELECT * FROM quiz_questions")
    suspend fun getAllQuestions(): List<QuizQuestion>

    @Query("SELECT * FROM quiz_questions WHERE materialName = :materialName")
    fun getQuestionsForMaterialFlow(materialName: String): Flow<List<QuizQuestion>>

    /**
     * Room expands materialNames into one placeholder per element; the Flow re-emits whenever
     * quiz_questions changes.
     */
    @Query("SELECT * FROM quiz_questions WHERE materialName IN (:materialNames)")
    fun getQuestionsForMaterialsFlow(materialNames: List<String>): Flow<List<QuizQuestion>>

    @Query("SELECT * FROM quiz_questions WHERE materialName IN (:materialNames)")
    suspend fun getQuestionsForMaterials(materialNames: List<String>): List<QuizQuestion>

    /**
     * Works on the question's own workspaceId column rather than through materials, so it does not
     * depend on running before deleteMaterialsForWorkspace.
     */
    @Query("DELETE FROM workspace_questions WHERE workspaceId = :workspaceId")
    suspend fun deleteQuestionsForWorkspace(workspaceId: String)

    /**
     * Removes only the material rows for this workspace; its questions are handled by
     * deleteQuestionsForWorkspace.
     */
    @Query("DELETE FROM workspace_materials WHERE workspaceId = :workspaceId")
    suspend fun deleteMaterialsForWorkspace(workspaceId: String)

    /**
     * Both deletes commit together, so a subject never shows materials whose questions are half
     * removed.
     */
    @Transaction
    suspend fun deleteWorkspaceSubjectData(subject: String) {
        // Must come first: it finds questions through the materials that the next call deletes.
        deleteWorkspaceQuestionsBySubject(subject)
        deleteWorkspaceMaterialsBySubject(subject)
    }


    // ---- Flashcards ----
    @Query("SELECT * FROM workspace_flashcards")
    suspend fun getAllFlashcards(): List<Flashcard>

    @Query("SELECT * FROM workspace_flashcards")
    fun getAllFlashcardsFlow(): Flow<List<Flashcard>>

    /**
     * Filters by deckName only, so same-named decks in different workspaces are returned together.
     */
    @Query("SELECT * FROM workspace_flashcards WHERE deckName = :deckName")
    suspend fun getFlashcardsForDeck(deckName: String): List<Flashcard>

    @Query("SELECT * FROM workspace_flashcards WHERE deckName = :deckName")
    fun getFlashcardsForDeckFlow(deckName: String): Flow<List<Flashcard>>

    /**
     * Scoped to one workspace as well as one deck, unlike getFlashcardsForDeck.
     */
    @Query("SELECT * FROM workspace_flashcards WHERE workspaceId = :workspaceId AND deckName = :deckName")
    suspend fun getFlashcardsForWorkspaceAndDeck(workspaceId: String, deckName: String): List<Flashcard>

    @Query("SELECT * FROM workspace_flashcards WHERE workspaceId = :workspaceId AND deckName = :deckName")
    fun getFlashcardsForWorkspaceAndDeckFlow(workspaceId: String, deckName: String): Flow<List<Flashcard>>

    @Query("SELECT * FROM workspace_flashcards WHERE workspaceId = :workspaceId")
    fun getFlashcardsForWorkspaceFlow(workspaceId: String): Flow<List<Flashcard>>

    /**
     * REPLACE overwrites a flashcard whose id already exists, which lets callers save edits
     * through insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFlashcard(flashcard: Flashcard)

    /**
     * Same REPLACE rule, applied to each card in the list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFlashcards(flashcards: List<Flashcard>)

    /**
     * Ids are Strings here, unlike the Int question ids used elsewhere in this DAO.
     */
    @Query("DELETE FROM workspace_flashcards WHERE id = :id")
    suspend fun deleteFlashcardById(id: String)

    /**
     * Deletes the deck's cards in every workspace, because only deckName is matched.
     */
    @Query("DELETE FROM workspace_flashcards WHERE deckName = :deckName")
    suspend fun deleteFlashcardsForDeck(deckName: String)

    /**
     * Removes all of a workspace's cards regardless of deck.
     */
    @Query("DELETE FROM workspace_flashcards WHERE workspaceId = :workspaceId")
    suspend fun deleteFlashcardsForWorkspace(workspaceId: String)

    /**
     * Empties workspace_flashcards for every workspace.
     */
    @Query("DELETE FROM workspace_flashcards")
    suspend fun deleteAllFlashcards()

}
