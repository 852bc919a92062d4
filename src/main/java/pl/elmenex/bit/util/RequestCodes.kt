package pl.elmenex.bit.util

/**
 * Two fixed codes; keep them distinct so results stay distinguishable.
 */
object RequestCodes {
    val firstCode = 1003
    val secondCode = 1005
}
