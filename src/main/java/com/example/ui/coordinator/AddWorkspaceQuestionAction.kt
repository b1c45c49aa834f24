package com.example.ui.coordinator

import com.example.data.WorkspaceQuestion

internal class AddWorkspaceQuestionAction(
    private val materialName: String,
    private val type: String,
    private val questionText: String,
    private val optionA: String,
    private val optionB: String,
    private val optionC: String,
    private val optionD: String,
    private val optionE: String?,
    private val optionF: String?,
    private val correctOption: String,
    private val answer: String,
    private val explanation: String,
    private val coordinator: WorkspaceCoordinator,
    private val onSuccess: (() -> Unit)?
) {
    suspend fun invoke() {
        val safeQuestion = questionText.trim()
        val safeOptionA = optionA.trim()
        val safeOptionB = optionB.trim()
        val safeOptionC = optionC.trim()
        val safeOptionD = optionD.trim()
        // Blank or missing E and F options become null rather than empty strings.
        val safeOptionE = optionE?.trim()?.takeIf { it.isNotEmpty() }
        val safeOptionF = optionF?.trim()?.takeIf { it.isNotEmpty() }
        
        // Normalize letter selection for MCQ styles
        val normalizedCorrectOption: String = correctOption.trim().uppercase()
        
        // Fall back to the selected option's text when no answer is given
        val directAnswerText: String = answer.trim().ifEmpty {
            // The fallback reads the trimmed option text. E or F without text gives an
            // empty answer, and a non-letter choice uses correctOption unchanged.
            when (normalizedCorrectOption) {
                "A" -> safeOptionA
                "B" -> safeOptionB
                "C" -> safeOptionC
                "D" -> safeOptionD
                "E" -> safeOptionE ?: ""
                "F" -> safeOptionF ?: ""
                else -> correctOption
            }
        }

        // The source section is always "My Workspace".
        val workspaceQuestion = WorkspaceQuestion(
            materialName,
            0,
            type = type,
            sourceSection = "My Workspace",
            question = safeQuestion,
            optionA = safeOptionA,
            optionB = safeOptionB,
            optionC = safeOptionC,
            optionD = safeOptionD,
            optionE = safeOptionE,
            optionF = safeOptionF,
            correctOption = correctOption.trim().uppercase(),
            answer = directAnswerText,
            explanation = explanation.trim()
        )

        coordinator.repository.addWorkspaceQuestion(workspaceQuestion)
        // This runs only after the repository call returns; if that call throws, onSuccess is
        // skipped.
        onSuccess?.invoke()
    }
}
