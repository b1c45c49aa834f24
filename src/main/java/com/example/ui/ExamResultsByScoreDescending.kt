/*
 * Comparator that orders exam results by scorePercentage, highest first, by passing b before a to
 * compareValues.
 */
package com.example.ui

import com.example.classexam.ExamResult
import kotlin.comparisons.compareValues

internal class ExamResultsByScoreDescending : Comparator<ExamResult> {
    override fun compare(a: ExamResult, b: ExamResult): Int = compareValues(b.scorePercentage, a.scorePercentage)
}
