/*
 * Quantization grid choices, each carrying its divisor: 4, 8 or 16.
 */
package pl.elmenex.bit.recorder

enum class NoteDivision(val part: Int) {
    QUARTER(4),
    EIGHTH(8),
    SIXTEENTH(16)
}
