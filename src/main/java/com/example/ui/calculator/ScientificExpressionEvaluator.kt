/*
 * Turns calculator display text into a CalculationResult. evaluate rewrites display symbols into
 * plain arithmetic, closes unbalanced brackets, then runs a recursive-descent Parser whose methods
 * nest by precedence: parseExpression for + and -, parseTerm for *, /, % and implied
 * multiplication, parsePower for ^, parseFactor for signs, brackets, roots, log, ln and numbers.
 * The Parser methods share one cursor, pos, so each call resumes where the last one stopped. Math
 * faults arrive as ArithmeticException and become Error results, while finite values go through
 * formatResult.
 */
package com.example.ui.calculator

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToLong

class ScientificExpressionEvaluator {
    fun evaluate(rawExpression: String): CalculationResult {
        val normalized = rawExpression.trim()
            .replace("×", "*")
            .replace("÷", "/")
            .replace("−", "-")
            .replace("–", "-")
            // In brackets, so that "2π" is 2 × π and not the digits 2 and 3.14… run together
            .replace("π", "(${Math.PI})")
            // Grouping commas as a shown result has them, e.g. "1,234,567"
            .replace(Regex("(?<=\\d),(?=\\d{3}(?!\\d))"), "")
            .replace(Regex("(?<![\\d.])e|e(?![+-]\\d)"), "(${Math.E})") // Euler's number

        if (normalized.isEmpty()) return CalculationResult.Empty

        // Handle missing trailing parenthesis when evaluating
        var paddedExpr = normalized
        // Only surplus '(' are balanced, so "(2+3" becomes "(2+3)"; surplus ')' stop the parser
        // early and end as Invalid expression.
        val openCount = paddedExpr.count { it == '(' }
        val closeCount = paddedExpr.count { it == ')' }
        if (openCount > closeCount) {
            paddedExpr += ")".repeat(openCount - closeCount)
        }

        return try {
            val parser = Parser(paddedExpr)
            val result = parser.parseExpression()
            // Catches text the grammar stopped at, e.g. "5 5" parses the first 5 and leaves the
            // second.
            if (!parser.isAtEnd()) CalculationResult.Error("Invalid expression")
            else if (result.isNaN()) CalculationResult.Error("Undefined result")
            else if (result.isInfinite()) CalculationResult.Error("Result too large")
            else CalculationResult.Success(result, formatResult(result))
        } catch (e: ArithmeticException) {
            // Raised for near-zero divisors, negative roots and non-positive log/ln arguments; the
            // message is shown unchanged.
            CalculationResult.Error(e.message ?: "Math error")
        } catch (e: Exception) {
            CalculationResult.Error("Incomplete expression")
        }
    }

    /**
     * Picks one of three layouts by magnitude, each with US separators, so device locale does not
     * change the output.
     */
    private fun formatResult(value: Double): String {
        if (value.isNaN()) return "Undefined"
        if (value.isInfinite()) return "Cannot divide by 0"
        
        // A value within 1e-10 of an integer counts as whole, so 2.00000000001 prints as "2".
        val isWhole = Math.abs(value - value.roundToLong()) < 1e-10
        return if (isWhole && Math.abs(value) < 1e12) {
            val symbols = DecimalFormatSymbols(Locale.US)
            val formatter = DecimalFormat("#,###", symbols)
            formatter.format(value.roundToLong())
        } else if (Math.abs(value) >= 1e11 || (Math.abs(value) > 0 && Math.abs(value) < 1e-5)) {
            String.format(Locale.US, "%.5e", value).replace("e+0", "e+").replace("e-0", "e-")
        } else {
            val symbols = DecimalFormatSymbols(Locale.US)
            val formatter = DecimalFormat("#,##0.######", symbols)
            formatter.format(value)
        }
    }

    /**
     * pos is the only mutable state and the methods all advance it, so a Parser serves a single
     * evaluation.
     */
    private class Parser(private val input: String) {
        private var pos = 0
        private val length = input.length

        fun isAtEnd(): Boolean {
            skipWhitespace()
            return pos >= length
        }

        /**
         * Left-associative, so 8-3-2 is (8-3)-2 = 3.
         */
        fun parseExpression(): Double {
            var result = parseTerm()
            while (pos < length) {
                val c = peek()
                if (c == '+') {
                    get() // consume '+'
                    result += parseTerm()
                } else if (c == '-') {
                    get() // consume '-'
                    result -= parseTerm()
                } else {
                    break
                }
            }
            return result
        }

        /**
         * A '(' or '√' is left unconsumed here for parsePower to read, so "2√9" is 2 × 3 = 6.
         */
        private fun parseTerm(): Double {
            var result = parsePower()
            while (pos < length) {
                val c = peek()
                if (c == '*') {
                    get() // consume '*'
                    result *= parsePower()
                } else if (c == '/') {
                    get() // consume '/'
                    val divisor = parsePower()
                    // Divisors under 1e-15 in magnitude count as zero, so 1/1e-16 also throws.
                    if (Math.abs(divisor) < 1e-15) throw ArithmeticException("Cannot divide by 0")
                    result /= divisor
                } else if (c == '(' || c == '√') {
                    // A bracket or root right after a value multiplies it: 2(3+4) is 14
                    result *= parsePower()
                } else if (c == '%') {
                    get() // consume '%'
                    val divisor = parsePower()
                    if (Math.abs(divisor) < 1e-15) throw ArithmeticException("Cannot divide by 0")
                    // Same level as * and /, left to right: 7%3*2 is (7%3)*2 = 2.
                    result %= divisor
                } else {
                    break
                }
            }
            return result
        }

        /**
         * parseFactor takes a leading sign before '^' is seen, so -2^2 yields (-2)^2 = 4; 2^3^2 is
         * 2^9 = 512.
         */
        private fun parsePower(): Double {
            val base = parseFactor()
            if (pos < length && peek() == '^') {
                get() // consume '^'
                val exponent = parsePower() // Right-associative for exponents
                return base.pow(exponent)
            }
            return base
        }

        private fun parseFactor(): Double {
            skipWhitespace()
            // Running out of input yields 0, so "5+" evaluates as 5+0 = 5.
            if (pos >= length) return 0.0

            val c = peek()

            if (c == '+') {
                get()
                return parseFactor()
            }

            if (c == '-') {
                get()
                return -parseFactor()
            }

            if (c == '(') {
                get() // consume '('
                val result = parseExpression()
                if (pos < length && peek() == ')') {
                    get() // consume ')'
                }
                return result
            }

            if (c == '√') {
                get() // consume '√'
                val param = parseFactor()
                if (param < 0.0) throw ArithmeticException("Invalid square root of negative")
                return Math.sqrt(param)
            }

            // Keywords match in any case and take one factor as argument, so "log 100+1" is
            // log(100)+1 = 3.
            if (matchesKeyword("sqrt")) {
                val param = parseFactor()
                if (param < 0.0) throw ArithmeticException("Invalid square root of negative")
                return Math.sqrt(param)
            }

            if (matchesKeyword("log")) {
                val param = parseFactor()
                if (param <= 0.0) throw ArithmeticException("Logarithm must be > 0")
                return Math.log10(param)
            }

            if (matchesKeyword("ln")) {
                val param = parseFactor()
                if (param <= 0.0) throw ArithmeticException("Ln must be > 0")
                return Math.log(param)
            }

            val startPos = pos
            while (pos < length && (Character.isDigit(input[pos]) || input[pos] == '.')) {
                pos++
            }

            // A character no rule accepts is skipped and counts as 0, so "5+$" evaluates to 5.
            if (startPos == pos) {
                pos++ // skip invalid character
                return 0.0
            }

            // Reads the e+N / e-N form that formatResult prints, e.g. "2.50000e-7"; evaluate has
            // already turned any other e into Euler's number.
            if (pos + 2 < length && input[pos] == 'e' && (input[pos + 1] == '+' || input[pos + 1] == '-') && Character.isDigit(input[pos + 2])) {
                pos += 2
                while (pos < length && Character.isDigit(input[pos])) pos++
            }

            return input.substring(startPos, pos).toDoubleOrNull() ?: 0.0
        }

        private fun peek(): Char {
            skipWhitespace()
            return if (pos < length) input[pos] else '\u0000'
        }

        private fun get(): Char {
            skipWhitespace()
            return if (pos < length) input[pos++] else '\u0000'
        }

        private fun skipWhitespace() {
            while (pos < length && input[pos].isWhitespace()) {
                pos++
            }
        }

        private fun matchesKeyword(keyword: String): Boolean {
            skipWhitespace()
            // The argument may follow directly, so "ln2" and "ln 2" both read ln of 2.
            if (input.startsWith(keyword, pos, ignoreCase = true)) {
                pos += keyword.length
                return true
            }
            return false
        }
    }
}
