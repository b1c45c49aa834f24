/*
 * Two exam screens driven by QuizViewModel. ExamConfigScreen keeps the ticked material names and
 * the question limit in remembered local state and passes them to startGlobalExam or
 * startTimedComprehensiveExam. SessionSummaryScreen only reads a Screen.SessionSummary and offers
 * answer review or a return to the dashboard.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Exam set-up: pick materials and a question limit, then a global exam over them, or a timed exam
 * on a single one.
 */
@Composable
fun ExamConfigScreen(viewModel: QuizViewModel) {
    val materials by viewModel.materials.collectAsStateWithLifecycle()
    // A snapshot state list, so ticking a box recomposes the buttons that check its size. Names
    // are kept in the order they were ticked.
    val selected = remember { mutableStateListOf<String>() }
    // null stands for "All", meaning no limit; the screen starts at 30.
    var limit by remember { mutableStateOf<Int?>(30) }
    Scaffold(topBar = { BackTopBar("Exam Mode", viewModel) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Questions:")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is selected when its value equals limit; for example, the All chip is
                // selected while limit is null.
                listOf(10, 30, 50, null).forEach { n -> FilterChip(limit == n, { limit = n }, { Text(n?.toString() ?: "All") }) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // toList passes a copy of the ticked names rather than the live state list.
                Button(enabled = selected.isNotEmpty(), onClick = { viewModel.startGlobalExam(selected.toList(), limit) }) { Text("Start Global Exam") }
                // Enabled only when exactly one material is ticked, so first() is that material.
                // "All" becomes 30 here: with limit null, the timed exam gets 30.
                OutlinedButton(enabled = selected.size == 1, onClick = { viewModel.startTimedComprehensiveExam(selected.first(), limit ?: 30) }) { Text("Timed Exam") }
            }
            LazyColumn(Modifier.weight(1f)) {
                items(materials, key = { it.materialName }) { m ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Ticking adds the name and unticking removes it; the checkbox state is
                        // read back from the list.
                        Checkbox(m.materialName in selected, { on -> if (on) selected.add(m.materialName) else selected.remove(m.materialName) })
                        Text("${m.materialName} (${m.questionCount})")
                    }
                }
            }
        }
    }
}

/**
 * The end of a session: the score, then review of the session's answers or back to the library.
 */
@Composable
fun SessionSummaryScreen(viewModel: QuizViewModel, summary: Screen.SessionSummary) {
    // Integer percentage that truncates: 7 correct of 9 gives 700 / 9 = 77. A zero total gives 0
    // instead of dividing by zero.
    val percent = if (summary.totalQuestions > 0) summary.correctCount * 100 / summary.totalQuestions else 0
    Scaffold(topBar = { BackTopBar("Session Summary", viewModel) }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(viewModel.formatDisplayName(summary.materialName), style = MaterialTheme.typography.titleMedium)
            Text("Score: ${summary.correctCount} / ${summary.totalQuestions} ($percent%)", style = MaterialTheme.typography.headlineSmall)
            // Answered and correct counts are shown separately, for example 8 answered with 6
            // correct out of 10.
            Text("Answered ${summary.totalAnswered} of ${summary.totalQuestions}")
            // Review and the score both refer to the summary's material name.
            Button(onClick = { viewModel.startReview(summary.materialName) }) { Text("Review Answers") }
            OutlinedButton(onClick = { viewModel.navigateTo(Screen.Dashboard) }) { Text("Back to Library") }
        }
    }
}
