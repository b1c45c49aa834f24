/*
 * Checks that ScientificExpressionEvaluator turns typed calculator text into a CalculationResult:
 * Success with the value and its display string, Error with a message for the user, or Empty for
 * blank input. One evaluator instance serves both tests.
 */
package com.example.ui.calculator

import org.junit.Assert.assertEquals
import org.junit.Test

class ScientificExpressionEvaluatorTest {
    private val evaluator = ScientificExpressionEvaluator()

    @Test fun evaluatesWithPrecedenceAndFunctions() {
        assertEquals(CalculationResult.Success(14.0, "14"), evaluator.evaluate("2 + 3 × 4"))
        // Passes only if powers group right to left: 2^(3^2) = 2^9 = 512, where left grouping
        // would give 64.
        assertEquals("512", (evaluator.evaluate("2^3^2") as CalculationResult.Success).formatted)
        // An unclosed parenthesis is accepted here, while the extra closing one below is an error.
        assertEquals("5", (evaluator.evaluate("(2+3") as CalculationResult.Success).formatted)
        // √100 = 10 and log(1000) = 3, so log is base 10: 10 × 3 × 100 / 3 = 1000, shown with a
        // grouping comma.
        assertEquals("1,000", (evaluator.evaluate("√(100)*log(1000)*100/3") as CalculationResult.Success).formatted)
        // Results as they are shown are read back whole
        assertEquals("3.00000e-6", (evaluator.evaluate("1.50000e-6*2") as CalculationResult.Success).formatted)
        // The grouping comma is read back as part of the number: 1,000 + 1 = 1001.
        assertEquals("1,001", (evaluator.evaluate("1,000+1") as CalculationResult.Success).formatted)
    }

    @Test fun reportsMathErrors() {
        assertEquals(CalculationResult.Error("Cannot divide by 0"), evaluator.evaluate("7 ÷ (3-3)"))
        assertEquals(CalculationResult.Error("Logarithm must be > 0"), evaluator.evaluate("log(0)"))
        assertEquals(CalculationResult.Error("Invalid expression"), evaluator.evaluate("(1+2))"))
        assertEquals(CalculationResult.Error("Result too large"), evaluator.evaluate("10^400"))
        assertEquals(CalculationResult.Empty, evaluator.evaluate("   "))
    }
}
