/*
 * Orders library materials with priority ones first, then by the chosen SortOption;
 * LibraryMaterialsFilterCollector applies it through sortedWith.
 */
package com.example.ui

import com.example.data.LibraryMaterialWithStats

internal class LibraryMaterialSortComparator(private val sort: SortOption) :
    (LibraryMaterialWithStats, LibraryMaterialWithStats) -> Int {

    override fun invoke(a: LibraryMaterialWithStats, b: LibraryMaterialWithStats): Int {
        // Priority materials always come first, regardless of the chosen sort.
        if (a.isPriority != b.isPriority) {
            return if (a.isPriority) -1 else 1
        }

        return when (sort) {
            SortOption.RECENTLY_STUDIED -> {
                // A null date counts as 0, so in this descending order never-studied materials
                // follow studied ones.
                val dateA = a.lastStudiedDate ?: 0L
                val dateB = b.lastStudiedDate ?: 0L
                dateB.compareTo(dateA)
            }
            // Lowercasing makes name order case-insensitive, so "apple" precedes "Banana".
            SortOption.NAME_ASC -> a.materialName.lowercase().compareTo(b.materialName.lowercase())
            SortOption.NAME_DESC -> b.materialName.lowercase().compareTo(a.materialName.lowercase())
            SortOption.ACCURACY_HIGH -> {
                // Null becomes -1, so in this descending order it falls below any accuracy of 0 or
                // more.
                val accA = a.lastPassAccuracy ?: -1f
                val accB = b.lastPassAccuracy ?: -1f
                accB.compareTo(accA)
            }
            SortOption.ACCURACY_LOW -> {
                // Null becomes 999, so in this ascending order it comes after accuracies below
                // 999.
                val accA = a.lastPassAccuracy ?: 999f
                val accB = b.lastPassAccuracy ?: 999f
                accA.compareTo(accB)
            }
            SortOption.PERCENTAGE_ANSWERED -> {
                // Zero questions gives 0 instead of dividing by zero; 3 answered of 4 gives 0.75.
                val pctA = if (a.questionCount > 0) a.answeredCount.toFloat() / a.questionCount else 0f
                val pctB = if (b.questionCount > 0) b.answeredCount.toFloat() / b.questionCount else 0f
                pctB.compareTo(pctA)
            }
        }
    }
}
