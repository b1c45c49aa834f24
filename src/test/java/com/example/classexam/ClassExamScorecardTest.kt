package com.example.classexam

import com.example.classexam.ClassExamSyncEngine.ScannedScorecard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClassExamScorecardTest {
    @Test fun answersAreEncodedOnTheBubbleScaleAndGraded() {
        // Question 2 unanswered, question 4 outside A–F: both count as blank.
        val sheet = ClassExamSyncEngine.encodeAnswers(mapOf(0 to " b", 1 to "C", 3 to "Z", 4 to "e"), 5)
        assertEquals("BC--E", sheet)
        assertEquals(3 to 6, ClassExamSyncEngine.grade(sheet, "BCAAEF"))
        assertEquals(50.0, ClassExamSyncEngine.scorePercentage(3, 6), 0.0)
        assertEquals(33.33, ClassExamSyncEngine.scorePercentage(1, 3), 0.0)
    }

    @Test fun scorecardTokenRoundTripsThroughAQrCode() {
        val token = ClassExamSyncEngine.generateAnswerScorecardToken("exam1", "uid-7", "Ada Obi", "BC--E", 2, 1_700_000_000_000)
        val scanned = ClassExamSyncEngine.decodeQrBitmap(ClassExamSyncEngine.generateBarcodeBitmap(token))
        assertEquals(token, scanned)
        assertEquals(ScannedScorecard("exam1", "uid-7", "Ada Obi", "BC--E", 2, 1_700_000_000_000),
            ClassExamSyncEngine.parseAnswerScorecardToken(" $scanned\n"))
        // A card whose answers leave the bubble scale, or with no prefix, is not a scorecard.
        assertNull(ClassExamSyncEngine.parseAnswerScorecardToken(
            ClassExamSyncEngine.generateAnswerScorecardToken("exam1", "uid-7", "Ada", "BX", 0, 1L)))
        assertNull(ClassExamSyncEngine.parseAnswerScorecardToken(token.removePrefix("PQX3:")))
    }
}
