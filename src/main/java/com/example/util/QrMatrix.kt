/*
 * Holds one encoded QR symbol: its version, its width in modules and the dark/light state of every
 * module, stored row by row.
 */
package com.example.util

class QrMatrix(
    val version: Int,
    val size: Int,
    private val modules: BooleanArray
) {
    /** True for a dark module; x is the column and y the row, as QrCodeGenerator writes them. */
    fun get(x: Int, y: Int): Boolean = modules[y * size + x]
}
