/*
 * Distinct request codes for picking a sample or a rhythm.
 */
package pl.elmenex.bit.util

object RequestCodes {
    val pickSample = 1003
    val pickRhythm = 1005
}
