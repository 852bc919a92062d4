/*
 * Carries tempo, quantization, bar count and the track grid between Recorder's snapshot and
 * restore.
 */
package pl.elmenex.bit.recorder

data class RecorderState(val tempo: Int, val quant: NoteDivision, val bars: Int, val data: Array<BooleanArray>)
