/*
 * Reads every .json file under a directory, turns its content into CoreEmbeddingEntity rows and
 * inserts them through the RAG DAO, returning how many were stored. Three JSON shapes are
 * accepted: a top-level array of item objects, an object holding one of several named arrays, or
 * an object mapping keys to raw number arrays or item objects. Item objects go through
 * parseEmbeddingJsonItem together with the subject's materials, which are loaded once before the
 * file loop.
 */
package com.example.ui.coordinator

import com.example.data.QuizDatabase
import java.io.File

internal suspend fun CloudCatalogCoordinator.ingestEmbeddingsFromDir(targetDir: File, subjectId: String, subjectName: String): Int {
   val jsonFiles = targetDir.walkTopDown().filter { it.isFile && it.name.endsWith(".json") }.toList()
   val ragDao = QuizDatabase.getDatabase(application).ragDao()
   val dao = QuizDatabase.getDatabase(application).quizDao()
   val allMaterials = dao.getAllMaterials()
   // Both sides pass through canonicalSubjectName before the case-insensitive match, so material
   // subjects and the requested name are compared in the same form.
   val subjectMaterials = allMaterials.filter { canonicalSubjectName(it.subject).equals(canonicalSubjectName(subjectName), ignoreCase = true) }

   var totalIngested = 0

   for (file in jsonFiles) {
       try {
           val jsonText = file.readText().trim()
           // Empty or whitespace-only files are skipped without logging.
           if (jsonText.isBlank()) continue
           
           val entities = mutableListOf<com.example.rag.CoreEmbeddingEntity>()
           
           // Extract default material name from filename
           val defaultMaterialName = file.name.substringBeforeLast(".json").replace("_", " ")

           // The first character picks the format; text starting with neither bracket yields no
           // entities and the file is passed over silently.
           if (jsonText.startsWith("[")) {
               val arr = org.json.JSONArray(jsonText)
               for (i in 0 until arr.length()) {
                   val item = arr.optJSONObject(i) ?: continue
                   // i + 1 makes positions one-based, so the first array item is question 1.
                   val entity = parseEmbeddingJsonItem(item, subjectId, subjectName, i + 1, defaultMaterialName, subjectMaterials)
                   if (entity != null) entities.add(entity)
               }
           } else if (jsonText.startsWith("{")) {
               val root = org.json.JSONObject(jsonText)
               
               var rootMatName = root.optString("material_name", root.optString("materialName", ""))
               if (rootMatName.isBlank()) {
                   val inferred = file.name.substringBeforeLast(".json").replace("_", " ")
                   // Underscores become spaces, e.g. "Organic_Chem.json" gives "Organic Chem"; a
                   // file named "embeddings.json" falls back to "<subject> Past Questions".
                   rootMatName = if (inferred.isNotBlank() && !inferred.equals("embeddings", ignoreCase = true)) inferred else "$subjectName Past Questions"
               }
               
               // The first array found wins in this order, so a file holding both "questions" and
               // "items" uses only "questions".
               val arr = root.optJSONArray("questions") 
                   ?: root.optJSONArray("embeddings")
                   ?: root.optJSONArray("vectors")
                   ?: root.optJSONArray("items")
                   
               if (arr != null) {
                   for (i in 0 until arr.length()) {
                       val item = arr.optJSONObject(i) ?: continue
                       val entity = parseEmbeddingJsonItem(item, subjectId, subjectName, i + 1, rootMatName, subjectMaterials)
                       if (entity != null) entities.add(entity)
                   }
               } else {
                   // Handle a map keyed by question: raw vectors or item objects
                   val keys = root.keys()
                   // idx advances for every key, including skipped ones, so it tracks key position
                   // rather than entity count.
                   var idx = 1
                   while (keys.hasNext()) {
                       val key = keys.next()
                       val valObj = root.opt(key)
                       
                       if (valObj is org.json.JSONArray) {
                           val floatsList = mutableListOf<String>()
                           for (j in 0 until valObj.length()) {
                               // Each number is written with five decimals under Locale.US so the
                               // separator is always a dot and commas can join values; non-numeric
                               // entries become 0.00000.
                               floatsList.add(String.format(java.util.Locale.US, "%.5f", valObj.optDouble(j, 0.0)))
                           }
                           val vecStr = floatsList.joinToString(",")
                           // Arrays with fewer than 100 values are not taken as vectors and are
                           // dropped.
                           if (floatsList.size >= 100) {
                               val material = subjectMaterials.firstOrNull { it.materialName.equals(rootMatName, ignoreCase = true) }
                               val matName = material?.materialName ?: rootMatName
                               // Question number comes from the digits in the key, else the running index
                               val finalQuestionId = key.filter { it.isDigit() }.toIntOrNull() ?: idx
                               // Keys already starting with "core_q_" are kept as ids; a key "q7"
                               // under material "Biology" becomes "core_q_Biology_7".
                               val id = if (key.startsWith("core_q_")) key else "core_q_${matName}_$finalQuestionId"
                               // chunkText holds only a label from number and subject, and
                               // contentHash comes from the key, not the vector.
                               entities.add(
                                   com.example.rag.CoreEmbeddingEntity(
                                       id = id,
                                       materialName = matName,
                                       questionId = finalQuestionId,
                                       chunkIndex = 0,
                                       chunkText = "Question $finalQuestionId ($subjectName)",
                                       contentHash = calculateSha256String(key),
                                       embeddingValues = vecStr
                                   )
                               )
                           }
                       } else if (valObj is org.json.JSONObject) {
                           val entity = parseEmbeddingJsonItem(valObj, subjectId, subjectName, idx, rootMatName, subjectMaterials)
                           if (entity != null) entities.add(entity)
                       }
                       idx++
                   }
               }
           }

           if (entities.isNotEmpty()) {
               // Inserts go in slices of 500; 1,200 entities make three calls of 500, 500 and 200.
               val batches = entities.chunked(500)
               for (batch in batches) {
                   ragDao.insertCoreEmbeddings(batch)
               }
               // Counted only after every batch of the file succeeds; if a later batch throws,
               // earlier batches are not rolled back here.
               totalIngested += entities.size
               android.util.Log.i("CloudCatalog", "Ingested ${entities.size} embeddings from ${file.name} for $subjectId")
           }
       } catch (e: Exception) {
           // Any exception, malformed JSON included, abandons only the current file.
           android.util.Log.e("CloudCatalog", "Error parsing precomputed embeddings from ${file.name}", e)
       }
   }
   return totalIngested
}
