/*
 * Encodes a trimmed UTF-8 string as a byte-mode QR symbol of version 1 to 15 and renders it as
 * Android bitmaps. encode picks the smallest table entry that fits the payload and builds the
 * padded, Reed-Solomon protected and interleaved codewords. It then draws the function patterns,
 * which marks their cells in a parallel reserved array, places the data around them, and keeps
 * whichever of the eight masks scores the lowest penalty. renderQrBitmap scales the chosen matrix
 * into pixels, and renderBrandedPosterBitmap draws that bitmap into a fixed poster layout.
 */
package com.example.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.abs

object QrCodeGenerator {

    /**
     * Each row gives version, total codewords, EC codewords per block, group 1 block count and
     * data size, group 2 block count and data size, and alignment centre coordinates. encode scans
     * the rows in order, so they must stay sorted by ascending capacity. Every block in a version
     * shares the same EC length.
     */
    private val VERSION_SPECS = listOf(
        VersionSpec(1, 26, 10, 1, 16, 0, 0, intArrayOf()),
        VersionSpec(2, 44, 16, 1, 28, 0, 0, intArrayOf(6, 18)),
        VersionSpec(3, 70, 26, 1, 44, 0, 0, intArrayOf(6, 22)),
        VersionSpec(4, 100, 18, 2, 32, 0, 0, intArrayOf(6, 26)),
        VersionSpec(5, 134, 24, 2, 43, 0, 0, intArrayOf(6, 30)),
        VersionSpec(6, 172, 16, 4, 27, 0, 0, intArrayOf(6, 34)),
        VersionSpec(7, 196, 18, 4, 31, 0, 0, intArrayOf(6, 22, 38)),
        VersionSpec(8, 242, 22, 2, 38, 2, 39, intArrayOf(6, 24, 42)),
        VersionSpec(9, 292, 22, 3, 36, 2, 37, intArrayOf(6, 26, 46)),
        VersionSpec(10, 346, 26, 4, 43, 1, 44, intArrayOf(6, 28, 50)),
        VersionSpec(11, 404, 30, 1, 50, 4, 51, intArrayOf(6, 30, 54)),
        VersionSpec(12, 466, 22, 6, 36, 2, 37, intArrayOf(6, 32, 58)),
        VersionSpec(13, 532, 22, 8, 37, 1, 38, intArrayOf(6, 34, 62)),
        VersionSpec(14, 581, 24, 4, 40, 5, 41, intArrayOf(6, 26, 46, 66)),
        VersionSpec(15, 655, 24, 5, 41, 5, 42, intArrayOf(6, 26, 48, 70))
    )

    /**
     * alignCenters is an array, so the generated equals and hashCode compare it by reference; the
     * code only reads fields and never compares specs.
     */
    private data class VersionSpec(
        val version: Int,
        val totalCodewords: Int,
        val ecPerBlock: Int,
        val g1Blocks: Int,
        val g1Data: Int,
        val g2Blocks: Int,
        val g2Data: Int,
        val alignCenters: IntArray
    ) {
        // Version 8 gives 2*38 + 2*39 = 154 data codewords.
        val totalDataCodewords: Int get() = g1Blocks * g1Data + g2Blocks * g2Data
        // Subtracts the 4-bit mode and the character count field, which is 8 bits up to version 9
        // and 16 bits after, then rounds down to whole bytes. Version 1 gives (128 - 12) / 8 = 14
        // bytes and version 15 gives (3320 - 20) / 8 = 412 bytes.
        val maxPayloadBytes: Int get() {
            val headerBits = if (version <= 9) 8 else 16
            val modeAndCountBits = 4 + headerBits
            return (totalDataCodewords * 8 - modeAndCountBits) / 8
        }
    }

    /**
     * The exp table is doubled to 512 entries, so gfMul can index with the sum of two logs (at
     * most 508) without reducing mod 255.
     */
    private val gfExp = IntArray(512)
    private val gfLog = IntArray(256)

    /**
     * Builds the GF(256) tables by repeatedly multiplying by 2 and reducing with the polynomial
     * 0x11d. gfLog[0] is never set, which is why gfMul returns early on zero.
     */
    init {
        var x = 1
        for (i in 0 until 255) {
            gfExp[i] = x
            gfExp[i + 255] = x
            gfLog[x] = i
            // Example: 128 shifts to 256, and 256 xor 0x11d = 0x1d, which keeps x inside 0..255.
            x = if (x >= 128) (x shl 1) xor 0x11d else (x shl 1)
        }
    }

    /**
     * Multiplies by adding logarithms. Either operand being zero short-circuits, because zero has
     * no logarithm.
     */
    private fun gfMul(a: Int, b: Int): Int {
        if (a == 0 || b == 0) return 0
        return gfExp[gfLog[a] + gfLog[b]]
    }

    /**
     * Multiplies out (x + α^i) for i in 0 until ecCount. Coefficients are stored highest degree
     * first, so gen[0] is always 1 and the result has ecCount + 1 entries.
     */
    private fun rsGeneratorPoly(ecCount: Int): IntArray {
        var poly = intArrayOf(1)
        for (i in 0 until ecCount) {
            val next = IntArray(poly.size + 1)
            val root = gfExp[i]
            for (j in poly.indices) {
                next[j] = next[j] xor poly[j]
                // Each term of the old polynomial adds to the same degree (times x) and to the
                // next lower degree (times the root); in GF(256) addition is xor.
                next[j + 1] = next[j + 1] xor gfMul(poly[j], root)
            }
            poly = next
        }
        return poly
    }

    /**
     * Divides the data polynomial by the generator using a shift register and returns the
     * ecCount-byte remainder as parity. Version 1 feeds 16 data codewords with ecCount 10 and gets
     * 10 parity bytes. Inputs are masked to 0..255.
     */
    internal fun rsComputeParity(data: IntArray, ecCount: Int): IntArray {
        val gen = rsGeneratorPoly(ecCount)
        val rem = IntArray(ecCount)
        for (b in data) {
            // The incoming byte combined with the leading remainder term decides how many times
            // the generator is subtracted in this step. A zero factor only shifts the register.
            val factor = (b and 0xFF) xor rem[0]
            for (j in 0 until ecCount - 1) {
                rem[j] = rem[j + 1]
            }
            rem[ecCount - 1] = 0
            if (factor != 0) {
                for (j in 0 until ecCount) {
                    rem[j] = rem[j] xor gfMul(gen[j + 1], factor)
                }
            }
        }
        return rem
    }

    /**
     * Throws IllegalArgumentException when the content is blank after trimming or longer than 412
     * UTF-8 bytes. The caller receives a matrix whose format bits already name the chosen mask.
     */
    fun encode(content: String): QrMatrix {
        val trimmed = content.trim()
        if (trimmed.isEmpty()) {
            throw IllegalArgumentException("El enlace para generar el código QR no puede estar vacío.")
        }
        val payload = trimmed.toByteArray(Charsets.UTF_8)
        // Length is measured in UTF-8 bytes, not characters, so accented text uses capacity faster
        // than its character count suggests.
        val spec = VERSION_SPECS.firstOrNull { payload.size <= it.maxPayloadBytes }
            ?: throw IllegalArgumentException("El enlace supera el máximo soportado (${VERSION_SPECS.last().maxPayloadBytes} bytes).")
        
        val dataCodewords = buildFinalCodewords(payload, spec)
        // Version 1 is 21 modules wide and version 15 is 77.
        val size = 17 + 4 * spec.version
        val matrix = BooleanArray(size * size)
        val reserved = BooleanArray(size * size)

        // Function patterns must be drawn first because placeDataBits and applyMask skip every
        // cell these calls mark as reserved.
        drawFunctionPatterns(spec, size, matrix, reserved)
        placeDataBits(dataCodewords, size, matrix, reserved)

        var bestMask = 0
        var bestPenalty = Int.MAX_VALUE
        var bestMatrix = matrix

        // Each mask works on a fresh copy of the unmasked matrix. The strict comparison keeps the
        // lowest-numbered mask on ties, and the first candidate always replaces the Int.MAX_VALUE
        // start.
        for (mask in 0 until 8) {
            val candidate = matrix.copyOf()
            applyMask(mask, size, candidate, reserved)
            drawFormatBits(mask, size, candidate)
            val penalty = computePenalty(size, candidate)
            if (penalty < bestPenalty) {
                bestPenalty = penalty
                bestMask = mask
                bestMatrix = candidate
            }
        }

        drawFormatBits(bestMask, size, bestMatrix)
        return QrMatrix(spec.version, size, bestMatrix)
    }

    /**
     * Writes the byte-mode header, count and payload bits, then a terminator, byte alignment and
     * pad bytes. The data is split into blocks with their parity, and the result is emitted
     * interleaved: data column by column across blocks, then parity the same way.
     */
    private fun buildFinalCodewords(payload: ByteArray, spec: VersionSpec): ByteArray {
        val totalDataBits = spec.totalDataCodewords * 8
        val bits = ArrayList<Boolean>(totalDataBits)

        // 0b0100 is the byte-mode indicator. The count width of 8 or 16 bits must match
        // maxPayloadBytes, or the capacity check would be out of step with this layout.
        appendBits(bits, 0b0100, 4)
        val countBits = if (spec.version <= 9) 8 else 16
        appendBits(bits, payload.size, countBits)
        for (b in payload) {
            appendBits(bits, b.toInt() and 0xFF, 8)
        }

        // The terminator is up to four zero bits, shortened when capacity runs out. Version 1 with
        // 10 bytes: 4 + 8 + 80 = 92 bits, plus 4 gives 96, so 12 bytes are filled.
        val term = minOf(4, totalDataBits - bits.size)
        for (k in 0 until term) {
            bits.add(false)
        }
        while (bits.size % 8 != 0) {
            bits.add(false)
        }

        val dataBytes = IntArray(spec.totalDataCodewords)
        val filledBytes = bits.size / 8
        for (i in 0 until filledBytes) {
            var v = 0
            for (b in 0 until 8) {
                v = (v shl 1) or (if (bits[i * 8 + b]) 1 else 0)
            }
            dataBytes[i] = v
        }

        // Remaining data codewords alternate 0xEC and 0x11. In the 12-byte example, bytes 12..15
        // become EC 11 EC 11.
        val pads = intArrayOf(0xEC, 0x11)
        var padIndex = 0
        for (i in filledBytes until spec.totalDataCodewords) {
            dataBytes[i] = pads[padIndex % 2]
            padIndex++
        }

        // Group 1 blocks take the first bytes and group 2 blocks the rest; cursor ends at exactly
        // totalDataCodewords.
        val totalBlocks = spec.g1Blocks + spec.g2Blocks
        val dataBlocks = ArrayList<IntArray>(totalBlocks)
        val ecBlocks = ArrayList<IntArray>(totalBlocks)

        var cursor = 0
        repeat(spec.g1Blocks) {
            val block = dataBytes.copyOfRange(cursor, cursor + spec.g1Data)
            cursor += spec.g1Data
            dataBlocks.add(block)
            ecBlocks.add(rsComputeParity(block, spec.ecPerBlock))
        }
        repeat(spec.g2Blocks) {
            val block = dataBytes.copyOfRange(cursor, cursor + spec.g2Data)
            cursor += spec.g2Data
            dataBlocks.add(block)
            ecBlocks.add(rsComputeParity(block, spec.ecPerBlock))
        }

        val out = ByteArray(spec.totalCodewords)
        var outIdx = 0
        // Group 2 blocks are one byte longer, so on the last pass only they contribute. Version 11
        // has 1×50 and 4×51, so the i = 50 pass emits 4 bytes.
        val maxDataLen = maxOf(spec.g1Data, spec.g2Data)
        for (i in 0 until maxDataLen) {
            for (block in dataBlocks) {
                if (i < block.size) {
                    out[outIdx++] = block[i].toByte()
                }
            }
        }
        // Every block has ecPerBlock parity bytes, so this loop fills out exactly to
        // totalCodewords.
        for (i in 0 until spec.ecPerBlock) {
            for (ec in ecBlocks) {
                out[outIdx++] = ec[i].toByte()
            }
        }
        return out
    }

    /**
     * Appends the low count bits of value, most significant first.
     */
    private fun appendBits(bits: ArrayList<Boolean>, value: Int, count: Int) {
        for (i in count - 1 downTo 0) {
            bits.add(((value ushr i) and 1) != 0)
        }
    }

    /**
     * Writes a module and marks it reserved. Coordinates outside the grid are ignored silently,
     * which lets finder separators and alignment patterns be drawn without bounds checks.
     */
    private fun setFunc(size: Int, modules: BooleanArray, reserved: BooleanArray, x: Int, y: Int, dark: Boolean) {
        if (x in 0 until size && y in 0 until size) {
            val idx = y * size + x
            modules[idx] = dark
            reserved[idx] = true
        }
    }

    /**
     * Draws the finders, timing lines, alignment patterns, dark module, reserved format areas and,
     * from version 7, the version blocks. The format cells are written light here only to reserve
     * them; drawFormatBits sets their real values later.
     */
    private fun drawFunctionPatterns(spec: VersionSpec, size: Int, modules: BooleanArray, reserved: BooleanArray) {
        drawFinder(size, modules, reserved, 0, 0)
        drawFinder(size, modules, reserved, size - 7, 0)
        drawFinder(size, modules, reserved, 0, size - 7)

        // Timing patterns run along row 6 and column 6 between the finders, dark at even
        // coordinates.
        for (i in 8 until size - 8) {
            val dark = i % 2 == 0
            setFunc(size, modules, reserved, i, 6, dark)
            setFunc(size, modules, reserved, 6, i, dark)
        }

        // Every pair of listed centres is a candidate. Any that would sit on a finder corner is
        // skipped. For version 2 (size 25), only (18,18) is drawn.
        for (cy in spec.alignCenters) {
            for (cx in spec.alignCenters) {
                val overlapsTopLeft = cx <= 8 && cy <= 8
                val overlapsTopRight = cx >= size - 8 && cy <= 8
                val overlapsBottomLeft = cx <= 8 && cy >= size - 8
                if (overlapsTopLeft || overlapsTopRight || overlapsBottomLeft) {
                    continue
                }
                // Dark centre, light ring at distance 1, dark ring at distance 2.
                for (dy in -2..2) {
                    for (dx in -2..2) {
                        val dist = maxOf(abs(dx), abs(dy))
                        setFunc(size, modules, reserved, cx + dx, cy + dy, dist != 1)
                    }
                }
            }
        }

        // The fixed dark module at x = 8, y = size - 8. drawFormatBits sets it again on each
        // candidate.
        setFunc(size, modules, reserved, 8, size - 8, true)

        // Row 8 and column 8 around the top-left finder, skipping index 6 where the timing lines
        // cross.
        for (i in 0..8) {
            if (i != 6) {
                setFunc(size, modules, reserved, 8, i, false)
                setFunc(size, modules, reserved, i, 8, false)
            }
        }
        for (i in size - 7 until size) {
            setFunc(size, modules, reserved, 8, i, false)
        }
        for (i in size - 8 until size) {
            setFunc(size, modules, reserved, i, 8, false)
        }

        // The 18 bits fill two 3×6 blocks: x = size-11+k%3, y = k/3 near the top-right, and the
        // transposed copy near the bottom-left.
        if (spec.version >= 7) {
            val verBits = computeVersionBits(spec.version)
            for (k in 0 until 18) {
                val dark = ((verBits ushr k) and 1) != 0
                val a = size - 11 + (k % 3)
                val b = k / 3
                setFunc(size, modules, reserved, a, b, dark)
                setFunc(size, modules, reserved, b, a, dark)
            }
        }
    }

    /**
     * Draws a 7×7 finder at the given corner together with a one-module light separator ring (dx
     * or dy of -1 or 7). Cells off the grid are skipped.
     */
    private fun drawFinder(size: Int, modules: BooleanArray, reserved: BooleanArray, startX: Int, startY: Int) {
        for (dy in -1..7) {
            for (dx in -1..7) {
                val x = startX + dx
                val y = startY + dy
                if (x !in 0 until size || y !in 0 until size) continue
                // Inside the 7×7 area, only Chebyshev distance 2 from the centre is light, giving
                // a dark 3×3 core, a light ring and a dark outer ring.
                val isDark = if (dx in 0..6 && dy in 0..6) {
                    val distance = maxOf(abs(dx - 3), abs(dy - 3))
                    distance != 2
                } else {
                    false
                }
                setFunc(size, modules, reserved, x, y, isDark)
            }
        }
    }

    /**
     * Appends a 12-bit BCH remainder to the 6-bit version. Polynomial division by 0x1F25 runs from
     * the top bit down.
     */
    private fun computeVersionBits(version: Int): Int {
        var d = version shl 12
        for (i in 5 downTo 0) {
            if (((d ushr (i + 12)) and 1) != 0) {
                d = d xor (0x1F25 shl i)
            }
        }
        return (version shl 12) or (d and 0xFFF)
    }

    /**
     * Builds the 15-bit format word and writes it twice. The two error-correction level bits are
     * zero, so only the 3 mask bits carry data. Remainder by 0x537 gives 10 check bits, and the
     * whole word is xored with 0x5412.
     */
    private fun drawFormatBits(mask: Int, size: Int, modules: BooleanArray) {
        val data5 = mask and 7
        var d = data5 shl 10
        for (i in 4 downTo 0) {
            if (((d ushr (i + 10)) and 1) != 0) {
                d = d xor (0x537 shl i)
            }
        }
        val bits = ((data5 shl 10) or (d and 0x3FF)) xor 0x5412

        // First copy: bits 0..5 go down column 8 (y = 0..5), bit 6 skips timing row 6 to y = 7,
        // bit 7 sits at (8,8), and bits 8..14 run left along row 8 from x = 7 to 0, skipping x =
        // 6.
        for (i in 0 until 15) {
            val dark = ((bits ushr i) and 1) != 0
            if (i < 6) {
                modules[i * size + 8] = dark
            } else if (i == 6) {
                modules[7 * size + 8] = dark
            } else if (i == 7) {
                modules[8 * size + 8] = dark
            } else if (i == 8) {
                modules[8 * size + 7] = dark
            } else {
                modules[8 * size + (14 - i)] = dark
            }

            // Second copy: bits 0..7 run along row 8 from x = size-1 leftward, and bits 8..14 run
            // down column 8 from y = size-7 to size-1.
            if (i < 8) {
                modules[8 * size + (size - 1 - i)] = dark
            } else {
                modules[(size - 15 + i) * size + 8] = dark
            }
        }
        // Re-sets the dark module, because the candidate arrays only write modules and never the
        // reserved map.
        modules[(size - 8) * size + 8] = true
    }

    /**
     * Fills non-reserved cells in two-column strips from the right edge, alternating upward and
     * downward, right column before left, most significant bit first. Cells left over after the
     * codewords run out stay light.
     */
    private fun placeDataBits(codewords: ByteArray, size: Int, modules: BooleanArray, reserved: BooleanArray) {
        val totalBits = codewords.size * 8
        var bitIndex = 0
        var upward = true
        var right = size - 1
        while (right >= 1) {
            // Column 6 holds the vertical timing line, so strips to its left shift one column: the
            // pairs become (5,4), (3,2), (1,0).
            if (right == 6) {
                right--
            }
            for (vert in 0 until size) {
                val y = if (upward) size - 1 - vert else vert
                for (offset in 0..1) {
                    val x = right - offset
                    val idx = y * size + x
                    if (!reserved[idx]) {
                        val dark = if (bitIndex < totalBits) {
                            val b = codewords[bitIndex ushr 3].toInt() and 0xFF
                            ((b ushr (7 - (bitIndex and 7))) and 1) != 0
                        } else {
                            false
                        }
                        modules[idx] = dark
                        bitIndex++
                    }
                }
            }
            upward = !upward
            right -= 2
        }
    }

    /**
     * Inverts only non-reserved cells where the selected condition holds, with y as row and x as
     * column. Mask values above 6 all use the last formula.
     */
    private fun applyMask(mask: Int, size: Int, modules: BooleanArray, reserved: BooleanArray) {
        for (y in 0 until size) {
            for (x in 0 until size) {
                val idx = y * size + x
                if (reserved[idx]) continue
                
                val invert = when (mask) {
                    0 -> (y + x) % 2 == 0
                    1 -> y % 2 == 0
                    2 -> x % 3 == 0
                    3 -> (y + x) % 3 == 0
                    4 -> (y / 2 + x / 3) % 2 == 0
                    5 -> (y * x) % 2 + (y * x) % 3 == 0
                    6 -> ((y * x) % 2 + (y * x) % 3) % 2 == 0
                    else -> (((y + x) % 2) + ((y * x) % 3)) % 2 == 0
                }
                if (invert) {
                    modules[idx] = !modules[idx]
                }
            }
        }
    }

    /**
     * Scores a candidate; lower is better. Rule 1 adds 3 plus the excess for each same-colour run
     * of 5 or more. Rule 2 adds 3 for each 2×2 single-colour window, overlaps included. Rule 3
     * adds 40 per finder-like sequence. Rule 4 penalises dark-module imbalance.
     */
    private fun computePenalty(size: Int, modules: BooleanArray): Int {
        var penalty = 0

        // Rule 1: Row runs
        for (y in 0 until size) {
            var runColor = modules[y * size]
            var runLen = 1
            for (x in 1 until size) {
                val c = modules[y * size + x]
                if (c == runColor) {
                    runLen++
                } else {
                    if (runLen >= 5) {
                        // A run of 7 adds 3 + 2 = 5. The check after the loop catches runs that
                        // reach the row's end.
                        penalty += 3 + (runLen - 5)
                    }
                    runColor = c
                    runLen = 1
                }
            }
            if (runLen >= 5) {
                penalty += 3 + (runLen - 5)
            }
        }

        // Rule 1: Column runs
        for (x in 0 until size) {
            var runColor = modules[x]
            var runLen = 1
            for (y in 1 until size) {
                val c = modules[y * size + x]
                if (c == runColor) {
                    runLen++
                } else {
                    if (runLen >= 5) {
                        penalty += 3 + (runLen - 5)
                    }
                    runColor = c
                    runLen = 1
                }
            }
            if (runLen >= 5) {
                penalty += 3 + (runLen - 5)
            }
        }

        // Rule 2: 2x2 blocks
        for (y in 0 until size - 1) {
            for (x in 0 until size - 1) {
                val c = modules[y * size + x]
                if (c == modules[y * size + x + 1] &&
                    c == modules[(y + 1) * size + x] &&
                    c == modules[(y + 1) * size + x + 1]) {
                    penalty += 3
                }
            }
        }

        // Rule 3: Finder-like patterns
        for (y in 0 until size) {
            // Stopping at size - 11 keeps all 11 probed cells, x..x+10, inside the row.
            for (x in 0..size - 11) {
                if (matchesFinderLikeHorizontal(modules, size, x, y, true) ||
                    matchesFinderLikeHorizontal(modules, size, x, y, false)) {
                    penalty += 40
                }
            }
        }
        for (x in 0 until size) {
            for (y in 0..size - 11) {
                if (matchesFinderLikeVertical(modules, size, x, y, true) ||
                    matchesFinderLikeVertical(modules, size, x, y, false)) {
                    penalty += 40
                }
            }
        }

        // Rule 4: Dark percentage
        val darkCount = modules.count { it }
        val total = size * size
        // Integer percentages drop toward zero. Version 1 with 265 of 441 dark gives 60%, so k = 2
        // and the score rises by 20.
        val percent = darkCount * 100 / total
        val k = abs(percent - 50) / 5
        penalty += k * 10

        return penalty
    }

    /**
     * Matches dark-light-dark-dark-dark-light-dark followed by four light cells, or four light
     * cells followed by that pattern. matchesFinderLikeVertical does the same test down a column.
     */
    private fun matchesFinderLikeHorizontal(modules: BooleanArray, size: Int, x: Int, y: Int, darkFirst: Boolean): Boolean {
        val row = y * size
        return if (darkFirst) {
            modules[row + x] && !modules[row + x + 1] && modules[row + x + 2] && modules[row + x + 3] && modules[row + x + 4] &&
            !modules[row + x + 5] && modules[row + x + 6] && !modules[row + x + 7] && !modules[row + x + 8] && !modules[row + x + 9] && !modules[row + x + 10]
        } else {
            !modules[row + x] && !modules[row + x + 1] && !modules[row + x + 2] && !modules[row + x + 3] && modules[row + x + 4] &&
            !modules[row + x + 5] && modules[row + x + 6] && modules[row + x + 7] && modules[row + x + 8] && !modules[row + x + 9] && modules[row + x + 10]
        }
    }

    private fun matchesFinderLikeVertical(modules: BooleanArray, size: Int, x: Int, y: Int, darkFirst: Boolean): Boolean {
        return if (darkFirst) {
            modules[y * size + x] && !modules[(y + 1) * size + x] && modules[(y + 2) * size + x] && modules[(y + 3) * size + x] && modules[(y + 4) * size + x] &&
            !modules[(y + 5) * size + x] && modules[(y + 6) * size + x] && !modules[(y + 7) * size + x] && !modules[(y + 8) * size + x] && !modules[(y + 9) * size + x] && !modules[(y + 10) * size + x]
        } else {
            !modules[y * size + x] && !modules[(y + 1) * size + x] && !modules[(y + 2) * size + x] && !modules[(y + 3) * size + x] && modules[(y + 4) * size + x] &&
            !modules[(y + 5) * size + x] && modules[(y + 6) * size + x] && modules[(y + 7) * size + x] && modules[(y + 8) * size + x] && !modules[(y + 9) * size + x] && modules[(y + 10) * size + x]
        }
    }

    /**
     * Each module is drawn as a square of whole pixels, with light quiet-zone margins on all
     * sides. The returned bitmap belongs to the caller.
     */
    fun renderQrBitmap(
        matrix: QrMatrix,
        targetSizePx: Int = 560,
        quietZoneModules: Int = 4,
        darkColor: Int = Color.parseColor("#0F172A"),
        lightColor: Int = Color.WHITE
    ): Bitmap {
        val totalModules = matrix.size + 2 * quietZoneModules
        // Pixels per module are floored to an integer and never below 4, so the output can be
        // smaller or larger than targetSizePx. Version 1 at 560: 29 modules × 19 px = 551 px. A
        // 100 px target with 29 modules gives 4 px and 116 px.
        val modulePx = maxOf(4, targetSizePx / totalModules)
        val bmpSize = totalModules * modulePx
        val bitmap = Bitmap.createBitmap(bmpSize, bmpSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(lightColor)
        val paint = Paint().apply {
            color = darkColor
            style = Paint.Style.FILL
            // Anti-aliasing is off so module edges stay hard at integer pixel boundaries.
            isAntiAlias = false
        }
        for (y in 0 until matrix.size) {
            for (x in 0 until matrix.size) {
                if (matrix.get(x, y)) {
                    val left = (x + quietZoneModules).toFloat() * modulePx
                    val top = (y + quietZoneModules).toFloat() * modulePx
                    canvas.drawRect(left, top, left + modulePx, top + modulePx, paint)
                }
            }
        }
        return bitmap
    }

    /**
     * Draws a fixed 760×940 poster: header band, badge, a 560-pixel bordered box holding the QR,
     * and the link text below. Text is centred at fixed baselines and is not wrapped.
     */
    fun renderBrandedPosterBitmap(
        matrix: QrMatrix,
        title: String = "NOVACASA",
        subtitle: String = "Escanea con la cámara para descargar la App",
        urlText: String,
        badgeLabel: String = "DESCARGA WEB DIRECTA"
    ): Bitmap {
        val width = 760
        val height = 940
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Fondo blanco absoluto
        canvas.drawColor(Color.WHITE)

        // 1. Cabecera Azul Navy
        val navyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F2A4A")
        }
        canvas.drawRect(0f, 0f, width.toFloat(), 164f, navyPaint)

        // Título (Negrita blanca puro)
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 44f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(title, width / 2f, 76f, titlePaint)

        val subTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CBD5E1")
            textSize = 24f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(subtitle, width / 2f, 122f, subTitlePaint)

        // 2. Caja verde con la etiqueta
        val badgeBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#DCFCE7") // Verde pastel fondo
        }
        val badgeRect = RectF(130f, 192f, width - 130f, 242f)
        canvas.drawRoundRect(badgeRect, 24f, 24f, badgeBgPaint)

        val badgeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#166534") // Verde texto oscuro
            textSize = 22f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(badgeLabel, width / 2f, 225f, badgeTextPaint)

        // 3. Contenedor de QR con borde delgado
        val paint5 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CBD5E1")
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }
        canvas.drawRoundRect(RectF(100f, 268f, width - 100f, 828f), 28f, 28f, paint5)

        // Dibujar el QR adentro de la caja
        val qrBmp = renderQrBitmap(matrix, targetSizePx = 520, quietZoneModules = 4)
        // The QR bitmap is centred horizontally on the poster and vertically in the box from 268
        // to 828. Version 1 yields 29 × 17 = 493 px, placed at (133.5, 301.5).
        try {
            val qrX = (width - qrBmp.width) / 2f
            val qrY = 268f + (560f - qrBmp.height) / 2f
            canvas.drawBitmap(qrBmp, qrX, qrY, null)
        } finally {
            // drawBitmap has already copied the pixels, so the temporary bitmap is recycled even
            // if drawing throws. runCatching keeps a failing recycle from hiding that exception or
            // the result.
            runCatching { qrBmp.recycle() }
        }

        // 4. Enlace impreso abajo (Monospace)
        val urlPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#334155")
            textSize = 21f
            typeface = Typeface.MONOSPACE
            textAlign = Paint.Align.CENTER
        }
        
        // Si el texto es demasiado largo, lo recortamos
        val displayUrl = if (urlText.length > 52) {
            urlText.take(49) + "..."
        } else {
            urlText
        }
        canvas.drawText(displayUrl, width / 2f, 882f, urlPaint)

        return bitmap
    }
}
