package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale

/**
 * Study analytics: exam readiness, today's progress towards the daily goal and the streak, the
 * totals across the library, and accuracy and mastery per subject.
 */
@Composable
fun AnalyticsScreen(viewModel: QuizViewModel) {
    val stats by viewModel.globalStats.collectAsStateWithLifecycle()
    val readiness by viewModel.examReadinessMetrics.collectAsStateWithLifecycle()
    val goal by viewModel.dailyQuestionsGoal.collectAsStateWithLifecycle()
    val today by viewModel.todayAnsweredCount.collectAsStateWithLifecycle()
    val streak by viewModel.studyStreakDays.collectAsStateWithLifecycle()
    val subjects by viewModel.subjectPerformances.collectAsStateWithLifecycle()
    val pct: (Float) -> String = { String.format(Locale.US, "%.0f%%", it) }

    Scaffold(topBar = { BackTopBar("Analytics", viewModel) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Exam readiness: ${readiness.overallReadinessScore}/100", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        DetailMetricRow("Questions completed", pct(readiness.questionCompletionRate))
                        DetailMetricRow("Accuracy", pct(readiness.overallAccuracy))
                        DetailMetricRow("OSCE pass rate", pct(readiness.oscePassRate))
                        DetailMetricRow("Attempted", "${readiness.totalQuestionsAttempted}")
                        DetailMetricRow("Unseen", "${readiness.unseenQuestionCount}")
                    }
                }
            }
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Today: $today of $goal questions", fontWeight = FontWeight.Bold)
                        LinearProgressIndicator(progress = { if (goal > 0) (today.toFloat() / goal).coerceAtMost(1f) else 0f }, modifier = Modifier.fillMaxWidth())
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Daily goal", Modifier.weight(1f))
                            TextButton(onClick = { viewModel.setDailyGoal((goal - 10).coerceAtLeast(10)) }) { Text("−10") }
                            TextButton(onClick = { viewModel.setDailyGoal(goal + 10) }) { Text("+10") }
                        }
                        DetailMetricRow("Study streak", "$streak day(s)")
                    }
                }
            }
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Library", fontWeight = FontWeight.Bold)
                        DetailMetricRow("Materials", "${stats.totalMaterials}")
                        DetailMetricRow("Questions", "${stats.totalQuestions}")
                        DetailMetricRow("Got it", "${stats.totalGotIt}")
                        DetailMetricRow("Missed", "${stats.totalMissed}")
                        DetailMetricRow("Unseen", "${stats.totalUnseen}")
                    }
                }
            }
            if (subjects.isNotEmpty()) item { Text("By subject", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
            items(subjects, key = { it.subject }) { s ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Row {
                            Text(s.subject, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            Text(s.masteryLevel.label, color = Color(s.masteryLevel.colorHex))
                        }
                        DetailMetricRow("Answered", "${s.answeredCount} of ${s.totalQuestions}")
                        DetailMetricRow("Accuracy", pct(s.accuracyPercentage))
                    }
                }
            }
        }
    }
}
