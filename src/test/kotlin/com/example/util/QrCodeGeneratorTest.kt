/*
 * Checks that QrCodeGenerator.encode builds a matrix of the size its version implies, with finder
 * patterns in three corners, and that blank input is refused.
 */
package com.example.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrCodeGeneratorTest {
    /** A finder is a dark 7×7 ring, a light ring, then a dark 3×3 core. */
    private fun QrMatrix.hasFinderAt(x0: Int, y0: Int): Boolean =
        (0..6).all { dy -> (0..6).all { dx -> get(x0 + dx, y0 + dy) == (maxOf(Math.abs(dx - 3), Math.abs(dy - 3)) != 2) } }

    @Test
    fun urlEncodesToMatrixWithFinderPatternsAtThreeCorners() {
        val matrix = QrCodeGenerator.encode("https://www.downloads.example/soluhogar?ref=qr")
        // The side grows by 4 per version: version 1 is 21 cells, version 2 is 25.
        assertEquals(17 + 4 * matrix.version, matrix.size)
        // This is the origin of a finder that touches the far edge; for a 25-cell side it is 18.
        val far = matrix.size - 7
        assertTrue(matrix.hasFinderAt(0, 0))
        assertTrue(matrix.hasFinderAt(far, 0))
        assertTrue(matrix.hasFinderAt(0, far))
        // The bottom-right corner has no finder.
        assertFalse(matrix.hasFinderAt(far, far))
    }

    @Test(expected = IllegalArgumentException::class)
    fun blankLinkIsRefused() {
        // A string of spaces only counts as blank and must throw IllegalArgumentException.
        QrCodeGenerator.encode("   ")
    }
}
