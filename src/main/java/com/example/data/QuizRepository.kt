package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn

class QuizRepository(private val quizDao: QuizDao) {
     /**
      * Shared flows below run in this scope; SupervisorJob keeps one failing upstream from
      * cancelling the sharing of the others.
      */
     private val sharingScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

     // One upstream query shared by all collectors; kept alive 5s after the last one leaves and replays the latest value.
     private fun <T> Flow<T>.sharedQuery(): Flow<T> =
          distinctUntilChanged()
               .shareIn(sharingScope, SharingStarted.WhileSubscribed(5000), 1)

     // --- Core Library Queries ---
     val materialsWithStats: Flow<List<MaterialWithStats>> =
          quizDao.getMaterialsWithStatsFlow().sharedQuery()
     val globalStats: Flow<GlobalStats> =
          quizDao.getGlobalStatsFlow().sharedQuery()

     // --- Workspace Queries ---
     val workspaceMaterialsWithStats: Flow<List<MaterialWithStats>> =
          quizDao.getWorkspaceMaterialsWithStatsFlow().sharedQuery()
     val workspaceGlobalStats: Flow<GlobalStats> =
          quizDao.getWorkspaceGlobalStatsFlow().sharedQuery()
     /**
      * Not passed through sharedQuery, so each collector runs its own DAO query and may see
      * repeated equal lists.
      */
     val distinctWorkspaceSubjects: Flow<List<String>> =
          quizDao.getDistinctWorkspaceSubjectsFlow()

     // --- Hidden Core Items Queries ---
     val hiddenCoreItemNames: Flow<List<String>> =
          quizDao.getHiddenCoreItemNamesFlow().sharedQuery()

     private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
     private val materialAdapter: JsonAdapter<MaterialJson> = moshi.adapter(MaterialJson::class.java)

     // --- Unified Profile Queries ---
     fun getUnifiedMaterialsWithStatsFlow(
          source: LibrarySource,
          includeHidden: Boolean = false
     ): Flow<List<LibraryMaterialWithStats>> {
          return when (source) {
               // Recomputed whenever either the materials or the hidden names emit. Invalid core
               // names are always dropped; hidden ones only when includeHidden is false.
               LibrarySource.CORE -> materialsWithStats.combine(hiddenCoreItemNames) { materials, hiddenNames ->
                    val hiddenSet = hiddenNames.toHashSet()
                    materials
                         .filter { isValidCoreMaterialName(it.materialName) }
                         .filter { includeHidden || it.materialName !in hiddenSet }
                         .map { it.toLibraryMaterialWithStats() }
               }
               // Workspace materials are never filtered by the hidden-name list.
               LibrarySource.WORKSPACE -> workspaceMaterialsWithStats.map { list ->
                    list.map { it.toLibraryMaterialWithStats() }
               }
          }
     }

     /**
      * Defaults to includeHidden = true, unlike the per-source query, which defaults to false.
      */
     fun getAllUnifiedMaterialsWithStatsFlow(includeHidden: Boolean = true): Flow<List<LibraryMaterialWithStats>> {
          // Emits nothing until all three flows have emitted once. sortedBy is stable, so within
          // one subject workspace items come before core items.
          return combine(materialsWithStats, hiddenCoreItemNames, workspaceMaterialsWithStats) { coreMat, hiddenNames, wsMat ->
               val hiddenSet = hiddenNames.toHashSet()
               
               val mappedCore = coreMat
                    .filter { isValidCoreMaterialName(it.materialName) }
                    .filter { includeHidden || it.materialName !in hiddenSet }
                    .map { it.toLibraryMaterialWithStats() }
               
               val mappedWs = wsMat.map { it.toLibraryMaterialWithStats() }
               
               (mappedWs + mappedCore).sortedBy { it.subject }
          }
     }


     // --- Quiz Core Actions ---
     suspend fun hideCoreMaterial(materialName: String): Unit = withContext(Dispatchers.IO) {
          // The stored name must match materialName exactly, since hiding is checked by set
          // membership on that name.
          quizDao.insertHiddenCoreItem(CoreHiddenItem(materialName))
     }
     suspend fun unhideCoreMaterial(materialName: String): Unit = withContext(Dispatchers.IO) {
          quizDao.deleteHiddenCoreItem(materialName)
     }
     suspend fun unhideAllCoreMaterials(): Unit = withContext(Dispatchers.IO) {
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
          isFullCoverage: Boolean = false
     ): Unit = withContext(Dispatchers.IO) {
          // Subject "Math" and name "Algebra" are stored as "Math: Algebra"; name-based lookups
          // and deletes need this full form.
          val namespacedName = "$subject: $materialName"
          val material = WorkspaceMaterial(
               materialName = namespacedName,
               subject = subject,
               isPastQuestion = isPastQuestion,
               studyText = studyText,
               sectionTags = sectionTags,
               quizFileName = quizFileName,
               isFullCoverage = isFullCoverage
          )
          quizDao.insertWorkspaceMaterial(material)
     }

     /**
      * updatedAt is always overwritten with the current time; any value the caller set is ignored.
      */
     suspend fun updateWorkspaceMaterial(material: WorkspaceMaterial): Unit = withContext(Dispatchers.IO) {
          quizDao.updateWorkspaceMaterial(material.copy(updatedAt = System.currentTimeMillis()))
     }

     suspend fun getWorkspaceMaterialDirect(materialName: String): WorkspaceMaterial? = withContext(Dispatchers.IO) {
          quizDao.getWorkspaceMaterialDirect(materialName)
     }

     suspend fun updateWorkspaceMaterialSectionTagsByName(materialName: String, tags: List<String>) = withContext(Dispatchers.IO) {
          val existing = quizDao.getWorkspaceMaterialDirect(materialName)
          // An unknown name is a silent no-op.
          if (existing != null) {
               quizDao.updateWorkspaceMaterial(existing.copy(sectionTags = tags, updatedAt = System.currentTimeMillis()))
          }
     }

     /**
      * Null means either no such material or a material with no quiz file.
      */
     suspend fun getWorkspaceQuizFileNameDirect(materialName: String): String? = withContext(Dispatchers.IO) {
          quizDao.getWorkspaceMaterialDirect(materialName)?.quizFileName
     }

     suspend fun deleteWorkspaceMaterial(materialName: String) = withContext(Dispatchers.IO) {
          // Questions for the name are removed before the material row itself.
          quizDao.deleteWorkspaceQuestionsByMaterial(materialName)
          quizDao.deleteWorkspaceMaterialByName(materialName)
     }

     suspend fun deleteAllWorkspaceMaterials() = withContext(Dispatchers.IO) {
          quizDao.deleteAllWorkspaceQuestions()
          quizDao.deleteAllWorkspaceMaterials()
     }

     suspend fun insertWorkspaceMaterial(material: WorkspaceMaterial): Unit = withContext(Dispatchers.IO) {
          quizDao.insertWorkspaceMaterial(material.copy(updatedAt = System.currentTimeMillis()))
     }

     suspend fun insertWorkspaceQuestions(questions: List<WorkspaceQuestion>): Unit = withContext(Dispatchers.IO) {
          quizDao.insertWorkspaceQuestions(questions)
     }

}
