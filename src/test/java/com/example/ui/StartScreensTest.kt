package com.example.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.MainActivity
import com.example.startStandIns
import com.example.stubs.StandIns
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Tall enough that the dashboard's lazy list composes the library rows
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class StartScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var standIns: StandIns
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun launch() {
        standIns = startStandIns()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("Pediatrics Starter Quiz"))
    }

    @After fun close() {
        scenario.close()
        standIns.stop()
    }

    private fun waitFor(matcher: SemanticsMatcher, count: Int = 1) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size == count }

    // The click action of the element showing the text (not a touch at its place, which a late
    // layout change could move)
    private fun click(text: String) = compose.onNodeWithText(text, substring = true).performSemanticsAction(SemanticsActions.OnClick)

    private fun quizMenu(item: String) {
        compose.onNodeWithContentDescription("Quiz options").performSemanticsAction(SemanticsActions.OnClick)
        click(item.also { waitFor(hasText(it, substring = true)) })
    }

    // Unpaid, the core quiz opens its first three questions; the fourth stays behind the lock card,
    // also when a filter puts it first, and the card's subscribe button opens the paywall. Once
    // paid, it opens and the quiz runs to its score.
    @Test fun seededQuizLocksAfterTheFreeQuestionsAndOnceAfterPayingShowsTheScore() {
        click("Pediatrics Starter Quiz")
        waitFor(hasText("Start Quiz", substring = true))
        click("Start Quiz")
        waitFor(hasText("A. Respiratory syncytial virus", substring = true))
        // Q1 right, Q2 wrong, Q3 (true/false statements TTFT) right, Q4 right
        click("A. Respiratory syncytial virus")
        waitFor(hasText("Correct"))
        click("Next")
        click("B. Epiglottitis")
        waitFor(hasText("Incorrect", substring = true))
        click("Next")
        "TTFT".forEachIndexed { i, v ->
            val label = if (v == 'T') "True" else "False"
            compose.onAllNodesWithText(label)[i].performSemanticsAction(SemanticsActions.OnClick)
            waitFor(hasText(label) and isSelected(), "TTFT".take(i + 1).count { it == v })
        }
        click("Submit")
        waitFor(hasText("Answer: True"), 3)
        click("Next")
        waitFor(hasText("Question 4 of 4"))
        waitFor(hasText("Subscribe to Unlock All Subjects", substring = true))
        waitFor(hasText("A. 6-8 months", substring = true), 0)
        click("Subscribe to Unlock All Subjects")
        waitFor(hasText("Curated MBBS Question Bank needs full access."))
        click("Continue with Free Workspace")
        quizMenu("Unanswered Only")
        waitFor(hasText("Question 1 of 1"))
        waitFor(hasText("Subscribe to Unlock All Subjects", substring = true))
        quizMenu("All Questions")
        scenario.onActivity {
            // Paid, set here by the test alone.
            ViewModelProvider(it, QuizViewModelFactory(it.application))[QuizViewModel::class.java].isCloudSyncActivated.value = true
        }
        quizMenu("Resume")
        click("A. 6-8 months".also { waitFor(hasText(it, substring = true)) })
        waitFor(hasText("Correct"))
        click("Finish")
        waitFor(hasText("Score: 3 / 4 (75%)"))
    }

    @Test fun searchNarrowsTheLibraryAndAnEmptySearchShowsAll() {
        scenario.onActivity {
            ViewModelProvider(it, QuizViewModelFactory(it.application))[QuizViewModel::class.java].importMaterial(
                """{"material_name":"Cardiology Basics","questions":[{"id":1,"type":"recall","question":"Normal resting heart rate?",""" +
                    """"options":["60-100/min","20-40/min"],"correct_option":"A","answer":"60-100/min","explanation":""}]}""",
                "Cardiology", false
            )
        }
        waitFor(hasText("Cardiology Basics"))
        compose.onNodeWithText("Search").performTextInput("cardio")
        waitFor(hasText("Pediatrics Starter Quiz"), 0)
        compose.onNodeWithText("Cardiology Basics").assertExists()
        compose.onNodeWithText("Search").performTextClearance()
        waitFor(hasText("Pediatrics Starter Quiz"))
        compose.onNodeWithText("Cardiology Basics").assertExists()
    }

    // The checkbox on the row of [label]
    private fun toggle(label: String) {
        val row = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        val index = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }
        compose.onAllNodes(isToggleable())[index].performSemanticsAction(SemanticsActions.OnClick)
    }

    // Two quizzes that both number their question from 1: the global exam shows each once and counts each answer.
    @Test fun globalExamOverQuizzesSharingIdsShowsEveryQuestionOnce() {
        val stems = listOf("Normal resting heart rate?", "Normal urine output?")
        scenario.onActivity {
            val vm = ViewModelProvider(it, QuizViewModelFactory(it.application))[QuizViewModel::class.java]
            listOf("Cardiology Basics", "Renal Basics").forEachIndexed { i, name ->
                vm.importMaterial("""{"material_name":"$name","questions":[{"id":1,"type":"recall","question":"${stems[i]}",""" +
                    """"options":["Normal","Low"],"correct_option":"A","answer":"Normal","explanation":""}]}""", name.substringBefore(' '), false)
            }
        }
        waitFor(hasText("Renal Basics"))
        click("Global Exam Mode")
        toggle("Cardiology Basics (1)")
        toggle("Renal Basics (1)")
        click("Start Global Exam")
        waitFor(hasText("Question 1 of 2"))
        val first = stems.single { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        click("A. Normal")
        click("Next")
        waitFor(hasText("Question 2 of 2"))
        waitFor(hasText(stems.single { it != first }))
        click("A. Normal")
        waitFor(hasText("Correct"))
        click("Finish")
        waitFor(hasText("Score: 2 / 2 (100%)"))
        waitFor(hasText("Answered 2 of 2"))
    }

    @Test fun timedExamCountsDownFromTheSecondsSetInSettings() {
        compose.onNodeWithContentDescription("Menu").performSemanticsAction(SemanticsActions.OnClick)
        click("Settings")
        compose.onNodeWithText("Exam timer per question (seconds)").performTextReplacement("45")
        compose.onNodeWithContentDescription("Back").performSemanticsAction(SemanticsActions.OnClick)
        click("Global Exam Mode")
        toggle("Pediatrics Starter Quiz (4)")
        click("Timed Exam")
        waitFor(hasText("45s"))
    }
}
