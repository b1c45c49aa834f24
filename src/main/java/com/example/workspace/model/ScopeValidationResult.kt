/*
 * Checks whether a chosen export scope meets its content thresholds and returns a result listing
 * each unmet requirement, the joined advice, and the tiers that scope allows. The single companion
 * function branches on the scope type and appends a deficit message plus an advice line for each
 * failed check. It never stops early, so all failures come back together. Validity is just the
 * absence of deficits. Callers pass the totals and subject list already computed; only the
 * full-workspace branch sums questions itself, from allMaterials.
 */
package com.example.workspace.model

import com.example.data.LibraryMaterialWithStats

// ============================================================
// SCOPE VALIDATION RESULT
// ============================================================
data class ScopeValidationResult(
    val isValid: Boolean,
    val deficits: List<String> = emptyList(),
    val nextActionAdvice: String = "",
    val unlockedTiers: List<WorkspaceTier> = emptyList()
) {
    companion object {
        /**
         * The parameters a branch does not read are ignored: for example, specific-files scope
         * reads only selectedMaterials and selectedTier.
         */
        fun validate(
            scopeType: ExportScopeType,
            selectedMaterials: List<LibraryMaterialWithStats>,
            allMaterials: List<LibraryMaterialWithStats>,
            subjectsInScope: List<String>,
            totalQuestions: Int,
            totalFlashcards: Int,
            selectedTier: WorkspaceTier
        ): ScopeValidationResult {
            val deficits = mutableListOf<String>()
            val adviceList = mutableListOf<String>()
            val unlockedTiers = mutableListOf<WorkspaceTier>()

            when (scopeType) {
                ExportScopeType.SPECIFIC_FILES -> {
                    // Zero files and four or more files both fail here, yet the per-file checks
                    // below still run on whatever was selected.
                    if (selectedMaterials.isEmpty() || selectedMaterials.size > 3) {
                        deficits.add("Requires 1–3 files selected (currently ${selectedMaterials.size} selected).")
                        adviceList.add("Select between 1 and 3 study note files from your Personal Vault.")
                    }
                    // Each file under 15 questions gets its own deficit, but all of them share one
                    // advice line; a file with 14 questions yields "14/15".
                    val underfilledFiles = selectedMaterials.filter { it.questionCount < 15 }
                    if (underfilledFiles.isNotEmpty()) {
                        underfilledFiles.forEach { stats ->
                            deficits.add("File '${stats.materialName}' has ${stats.questionCount}/15 required questions.")
                        }
                        adviceList.add("Generate at least 15 questions for each selected file using AI Quiz Generator.")
                    }
                    // Tiers are unlocked by scope alone, even when the scope has deficits.
                    unlockedTiers.addAll(listOf(WorkspaceTier.FREE, WorkspaceTier.STARTER))
                    // Here the tier check is an allow-list: any tier other than the two unlocked
                    // ones is rejected.
                    if (selectedTier != WorkspaceTier.FREE && selectedTier != WorkspaceTier.STARTER) {
                        deficits.add("Tier '${selectedTier.displayName}' is locked for Specific Files scope.")
                        adviceList.add("Downgrade target tier to Community (Free) or Starter Module (₦1,500), or expand scope to Folder/Workspace.")
                    }
                }
                ExportScopeType.SUBJECT_FOLDER -> {
                    // Duplicates collapse, so ["A", "A"] counts as one subject and passes.
                    val distinctSubjects = subjectsInScope.distinct()
                    if (distinctSubjects.size != 1) {
                        deficits.add("Requires exactly 1 distinct subject (currently ${distinctSubjects.size} found).")
                        adviceList.add("Filter or choose exactly 1 clinical subject folder.")
                    }
                    if (totalQuestions < 50) {
                        deficits.add("Total questions across folder must be ≥ 50 (currently $totalQuestions questions).")
                        // The shortfall is shown as a number, e.g. 30 questions asks for 20 more.
                        adviceList.add("Generate ${50 - totalQuestions} more questions in this subject folder or downgrade scope to Specific Files.")
                    }
                    unlockedTiers.addAll(listOf(WorkspaceTier.FREE, WorkspaceTier.STARTER, WorkspaceTier.STANDARD))
                    // Only MASTERY_VAULT is checked here, so any other selected tier passes this
                    // branch.
                    if (selectedTier == WorkspaceTier.MASTERY_VAULT) {
                        deficits.add("Mastery Vault (₦7,500) requires Full Workspace scope.")
                        adviceList.add("Downgrade target tier to Standard Department (₦3,500) or upgrade scope to Full Workspace.")
                    }
                }
                ExportScopeType.FULL_WORKSPACE -> {
                    val distinctSubjects = subjectsInScope.distinct()
                    if (distinctSubjects.size < 5) {
                        deficits.add("Requires ≥ 5 distinct subjects (currently ${distinctSubjects.size} found: ${distinctSubjects.joinToString()}).")
                        // With 3 distinct subjects the advice asks for 2 more.
                        adviceList.add("Add notes and materials to at least ${5 - distinctSubjects.size} more subject(s) or downgrade scope to Subject Folder.")
                    }
                    
                    // Check 100 questions per subject deficits
                    val subjectQuestionMap = allMaterials.groupBy { it.subject }
                        .mapValues { entry -> entry.value.sumOf { it.questionCount } }
                        
                    // Sums come from allMaterials, not selectedMaterials. A listed subject with no
                    // materials reads as 0 and is flagged. Example: materials of 60 and 30
                    // questions in one subject total 90, so it fails the 100 mark.
                    val deficitSubjects = distinctSubjects.filter { (subjectQuestionMap[it] ?: 0) < 100 }
                    if (deficitSubjects.isNotEmpty()) {
                        deficitSubjects.forEach { s ->
                            val count = subjectQuestionMap[s] ?: 0
                            deficits.add("Subject '$s' has $count/100 required questions.")
                        }
                        adviceList.add("Generate more questions for deficit subjects or downgrade scope to Subject Folder.")
                    }

                    // The 500-question minimum is checked separately from the per-subject minimum,
                    // so meeting one does not satisfy the other.
                    if (totalQuestions < 500) {
                        deficits.add("Total workspace questions must be ≥ 500 (currently $totalQuestions questions).")
                        adviceList.add("Generate ${500 - totalQuestions} more questions across your workspace to qualify for Full Workspace.")
                    }
                    if (totalFlashcards < 50) {
                        deficits.add("Flashcard count must be ≥ 50 (currently $totalFlashcards found in workspace).")
                        adviceList.add("Create at least ${50 - totalFlashcards} more flashcards in Subject Flashcards, or downgrade scope to Subject Folder.")
                    }
                    // Full workspace unlocks every tier, so no selected-tier check is needed in
                    // this branch.
                    unlockedTiers.addAll(WorkspaceTier.entries)
                }
            }

            // Advice strings are joined with " • " in the order the checks ran, and the result is
            // an empty string when every check passed.
            return ScopeValidationResult(
                isValid = deficits.isEmpty(),
                deficits = deficits,
                nextActionAdvice = adviceList.joinToString(" • "),
                unlockedTiers = unlockedTiers
            )
        }
    }
}
