package com.example.ui.coordinator

import android.content.SharedPreferences
import com.example.data.QuizRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkspaceCoordinator(
    private val coroutineScope: CoroutineScope,
    private val repository: QuizRepository,
    private val scheduleDebouncedDriveSync: () -> Unit,
    private val workspacePrefs: SharedPreferences,
) {
    // ── State ─────────────────────────────────────────────────────────────────
    /** Show hidden core materials in the workspace list. Not persisted. */
    private val showHiddenCoreItems = MutableStateFlow(false)
    private val _customSubjects = MutableStateFlow<List<String>>(emptyList())

    fun renameCustomSubject(
        oldName: String,
        newName: String,
        onSubjectsUpdated: () -> Unit,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        val oldTrimmed = oldName.trim()
        val newTrimmed = newName.trim()

        if (newTrimmed.isEmpty()) {
            onError?.invoke("New subject name cannot be empty.")
            return
        }

        // Names equal ignoring case count as success with no change, so renaming "math" to "Math"
        // never alters the stored case.
        if (oldTrimmed.equals(newTrimmed, ignoreCase = true)) {
            onSuccess?.invoke()
            return
        }

        val currentList = _customSubjects.value.toMutableList()
        // This runs after the same-name check, so a subject is never rejected as a duplicate of
        // itself; the match ignores case.
        if (currentList.any { it.equals(newTrimmed, ignoreCase = true) }) {
            onError?.invoke("Subject '$newTrimmed' already exists in your workspace.")
            return
        }

        // Update subjects list
        currentList.removeAll { it.equals(oldTrimmed, ignoreCase = true) }
        currentList.add(newTrimmed)
        _customSubjects.value = currentList.sorted()
        // The set holds no order; the sorted order lives only in memory.
        workspacePrefs.edit().putStringSet("custom_workspace_subjects", currentList.toSet()).apply()
        onSubjectsUpdated()

        // Memory and prefs are already updated and onSubjectsUpdated has run before the repository
        // rename starts; only onSuccess waits for it, on the main thread.
        coroutineScope.launch {
            repository.renameWorkspaceSubject(oldTrimmed, newTrimmed)
            scheduleDebouncedDriveSync()
            withContext(Dispatchers.Main) {
                onSuccess?.invoke()
            }
        }
    }

    // ── Custom subject delete & hide ops ─────────────────────────────────────

    fun deleteCustomSubject(subjectName: String, onSubjectsUpdated: () -> Unit, onSuccess: (() -> Unit)? = null) {
        val trimmed = subjectName.trim()
        val currentList = _customSubjects.value.toMutableList()
        // Removes every case-insensitive match; with no match, prefs are still rewritten and the
        // repository delete still runs.
        currentList.removeAll { it.equals(trimmed, ignoreCase = true) }
        _customSubjects.value = currentList.sorted()
        workspacePrefs.edit().putStringSet("custom_workspace_subjects", currentList.toSet()).apply()
        onSubjectsUpdated()

        coroutineScope.launch {
            repository.deleteWorkspaceSubject(trimmed)
            scheduleDebouncedDriveSync()
            withContext(Dispatchers.Main) {
                onSuccess?.invoke()
            }
        }
    }

    // ── Core material hide/unhide ────────────────────────────────────────────

    /** Shows or hides hidden core materials in the workspace list. */
    fun toggleShowHiddenCoreItems() { showHiddenCoreItems.value = !showHiddenCoreItems.value }

    /**
     * Runs without waiting and reports nothing back.
     */
    fun hideCoreMaterial(materialName: String) {
        coroutineScope.launch {
            repository.hideCoreMaterial(materialName)
        }
    }

    fun unhideCoreMaterial(materialName: String) {
        coroutineScope.launch {
            repository.unhideCoreMaterial(materialName)
        }
    }

    fun unhideAllCoreMaterials() {
        coroutineScope.launch {
            repository.unhideAllCoreMaterials()
        }
    }
}
