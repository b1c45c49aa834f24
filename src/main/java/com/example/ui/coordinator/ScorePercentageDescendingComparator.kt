/*
 * Orders exam results from highest to lowest score percentage.
 */
package com.example.ui.coordinator

import com.example.classexam.ExamResult

/**
 * Custom comparator for descending score order.
 */
class ScorePercentageDescendingComparator : Comparator<ExamResult> {
    override fun compare(a: ExamResult, b: ExamResult): Int {
        // Passing b before a reverses ascending order; equal percentages return zero.
        return compareValues(b.scorePercentage, a.scorePercentage)
    }
}
