/*
 * Evaluation outcome: blank input, a value with its display text, or an error message.
 */
package com.example.ui.calculator

sealed class CalculationResult {
    object Empty : CalculationResult()
    data class Success(val value: Double, val formatted: String) : CalculationResult()
    data class Error(val message: String) : CalculationResult()
}
