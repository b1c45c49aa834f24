/*
 * Stores unit-length embedding rows as int8 codes with one float scale per row, and scores queries
 * against them by cosine similarity. Builder.add normalizes each vector, derives its scale and
 * appends the codes and row metadata. build turns the parallel lists into arrays, where row i owns
 * codes[i*dimension until (i+1)*dimension] and scales[i]. writeTo and readFrom use the same
 * layout: a header, then per-row metadata, then every code in one block. parseVector and
 * parseFloat turn comma-separated text into vectors of the expected length.
 */
package com.example.rag.semantic

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Lưu trữ in-memory các vector embedding (lượng tử hóa int8 kèm hệ số scale cho từng dòng)
 * của tài liệu và câu hỏi.
 */
class VectorIndex private constructor(
    val dimension: Int,
    val ids: Array<String>,
    val materialNames: Array<String>,
    val questionIds: IntArray,
    val isCore: BooleanArray,
    private val codes: ByteArray,
    private val scales: FloatArray
) {
    val size: Int get() = ids.size

    /** Cosine similarity of the query (unit vector) with row [i]. */
    fun similarity(i: Int, query: FloatArray): Float {
        var dot = 0f
        val base = i * dimension
        // The byte codes times the query, times the row scale, give the dot product with the unit
        // row vector, which is the cosine when the query has unit length. For example, code 127
        // with scale 0.005 stands for 0.635.
        for (k in 0 until dimension) dot += codes[base + k] * query[k]
        return dot * scales[i]
    }

    /** Unit centroid (in original space) of the given rows. */
    fun centroid(entries: List<Int>): FloatArray? {
        // Empty input gives null, and normalize also gives null when the summed rows cancel to
        // nearly zero.
        if (entries.isEmpty()) return null
        val acc = FloatArray(dimension)
        for (i in entries) {
            val base = i * dimension
            val scale = scales[i]
            // Each row is dequantized with its own scale before summing, so rows with different
            // scales add in true units.
            for (k in 0 until dimension) acc[k] += codes[base + k] * scale
        }
        return normalize(acc)
    }

    fun writeTo(output: OutputStream, fingerprint: String) {
        // An existing BufferedOutputStream is reused; anything else gets an 8 KiB buffer. The
        // final flush pushes bytes out without closing the caller's stream.
        val out = DataOutputStream(
            if (output is BufferedOutputStream) output
            else BufferedOutputStream(output, 1 shl 13)
        )
        // This order must match readFrom exactly: magic, version, fingerprint, dimension and
        // count, then id, material, question id, core flag and scale for each row, then
        // size*dimension code bytes.
        out.writeInt(MAGIC)
        out.writeInt(FORMAT_VERSION)
        out.writeUTF(fingerprint)
        out.writeInt(dimension)
        out.writeInt(size)
        for (i in 0 until size) {
            out.writeUTF(ids[i])
            out.writeUTF(materialNames[i])
            out.writeInt(questionIds[i])
            out.writeBoolean(isCore[i])
            out.writeFloat(scales[i])
        }
        out.write(codes)
        out.flush()
    }

    /**
     * The lists stay index-aligned because add appends to all of them only after every check
     * passes.
     */
    class Builder(private val dimension: Int) {
        private val ids = ArrayList<String>()
        private val materials = ArrayList<String>()
        private val questionIds = ArrayList<Int>()
        private val core = ArrayList<Boolean>()
        private val scales = ArrayList<Float>()
        private val codes = ByteArrayOutputStream()

        val size: Int get() = ids.size

        /** @return false if the vector is empty/invalid (dropped, not added) */
        fun add(id: String, materialName: String, questionId: Int?, isCore: Boolean, vector: FloatArray): Boolean {
            // A vector is dropped on a length mismatch, on any non-finite component, on a
            // near-zero norm, or when every unit component is zero.
            if (vector.size != dimension) return false
            val unit = normalize(vector) ?: return false
            var maxAbs = 0f
            for (v in unit) maxAbs = max(maxAbs, abs(v))
            if (maxAbs == 0f) return false
            // The largest absolute component maps to 127. With a max of 0.5 the scale is about
            // 0.003937, so 0.5 encodes as 127 and 0.1 as round(25.4) = 25.
            val scale = maxAbs / 127f
            val bytes = ByteArray(dimension)
            for (i in 0 until dimension) {
                // coerceIn keeps rounding inside the symmetric range -127..127, so -128 is never
                // produced.
                bytes[i] = (unit[i] / scale).roundToInt().coerceIn(-127, 127).toByte()
            }
            codes.write(bytes)
            ids.add(id)
            materials.add(materialName)
            // A null questionId is stored as -1.
            questionIds.add(questionId ?: -1)
            core.add(isCore)
            scales.add(scale)
            return true
        }

        fun build(): VectorIndex = VectorIndex(
            dimension = dimension,
            ids = ids.toTypedArray(),
            materialNames = materials.toTypedArray(),
            questionIds = questionIds.toIntArray(),
            isCore = core.toBooleanArray(),
            codes = codes.toByteArray(),
            scales = scales.toFloatArray()
        )
    }

    companion object {
        private const val MAGIC = 0x50525843 // 'PRXC'
        private const val FORMAT_VERSION = 1

        /**
         * The sum of squares is kept in double. The result is null for NaN or infinite input, or
         * when the squared norm is at most 1e-18. For example, [3,4] gives sq 25, inv 0.2 and
         * [0.6,0.8].
         */
        fun normalize(v: FloatArray): FloatArray? {
            var sq = 0.0
            for (x in v) {
                if (!x.isFinite()) return null
                sq += x.toDouble() * x
            }
            if (sq <= 1e-18) return null
            val inv = (1.0 / sqrt(sq)).toFloat()
            return FloatArray(v.size) { v[it] * inv }
        }

        fun readFrom(input: InputStream, expectedFingerprint: String): VectorIndex? {
            val data = DataInputStream(
                if (input is BufferedInputStream) input
                else BufferedInputStream(input, 1 shl 13)
            )
            // A magic mismatch returns null before the version is read; any header mismatch
            // returns null and does not throw.
            if (data.readInt() != MAGIC || data.readInt() != FORMAT_VERSION) return null
            if (data.readUTF() != expectedFingerprint) return null
            val dimension = data.readInt()
            val n = data.readInt()
            val ids = Array(n) { "" }
            val materials = Array(n) { "" }
            val questionIds = IntArray(n)
            val core = BooleanArray(n)
            val scales = FloatArray(n)
            for (i in 0 until n) {
                ids[i] = data.readUTF()
                materials[i] = data.readUTF()
                questionIds[i] = data.readInt()
                core[i] = data.readBoolean()
                scales[i] = data.readFloat()
            }
            // readFully throws EOFException if the stream ends before n*dimension bytes are read.
            val codes = ByteArray(n * dimension)
            data.readFully(codes)
            return VectorIndex(dimension, ids, materials, questionIds, core, codes, scales)
        }

        /**
         * Parse a comma-separated float vector, rejecting anything malformed instead
         * of throwing. Returns null for garbage or when the number of values
         * differs from [dimension].
         */
        fun parseVector(text: String, dimension: Int): FloatArray? {
            if (text.isEmpty()) return null
            val out = FloatArray(dimension)
            var count = 0
            var start = 0
            val len = text.length
            while (start < len) {
                var end = text.indexOf(',', start)
                if (end < 0) end = len
                // This check runs before the write, so surplus tokens return null and do not
                // overflow out. With "1,2,3" and dimension 2, the third token returns null.
                if (count >= dimension) return null
                out[count++] = parseFloat(text, start, end) ?: return null
                // A trailing comma just ends the loop, so "1,2," with dimension 2 is accepted; an
                // empty middle token such as "1,,2" reaches parseFloat empty and yields null.
                start = end + 1
            }
            return if (count == dimension) out else null
        }

        /**
         * Parse a float token without throwing. Handles a locale-independent fast path
         * (digits with an optional single '.' fraction); tokens with an exponent
         * fall back to toFloatOrNull on the trimmed string form. On the fast path,
         * returns null for anything that isn't a finite number.
         */
        private fun parseFloat(s: String, from: Int, to: Int): Float? {
            var i = from
            // Only spaces are trimmed, so a tab makes the token fail on this path.
            while (i < to && s[i] == ' ') i++
            var end = to
            while (end > i && s[end - 1] == ' ') end--
            if (i >= end) return null
            var negative = false
            if (s[i] == '-' || s[i] == '+') {
                negative = s[i] == '-'
                i++
            }
            var mantissa = 0.0
            var digits = 0
            while (i < end && s[i].isDigit()) {
                // Integer digits are accumulated in double, and fraction digits are added with a
                // factor that shrinks tenfold. For "-12.5" this gives 12, then 12.5, negated to
                // -12.5.
                mantissa = mantissa * 10.0 + (s[i] - '0')
                i++
                digits++
            }
            if (i < end && s[i] == '.') {
                i++
                var factor = 0.1
                while (i < end && s[i].isDigit()) {
                    mantissa += (s[i] - '0') * factor
                    factor /= 10.0
                    i++
                    digits++
                }
            }
            // digits counts both sides of the point, so ".5" and "5." parse, while "." or "-"
            // alone returns null.
            if (digits == 0) return null
            if (i < end && (s[i] == 'e' || s[i] == 'E')) {
                // Exponent form: defer to the standard parser.
                return s.substring(from, to).trim().toFloatOrNull()
            }
            // Any leftover character, such as a second '.', rejects the token.
            if (i != end) return null
            val v = (if (negative) -mantissa else mantissa).toFloat()
            // Very large values overflow to infinity in the double-to-float conversion and are
            // rejected here.
            return if (v.isFinite()) v else null
        }
    }
}
