/*
 * Enumerates three rate-me responses: rate, later and never.
 */
package pl.elmenex.bit.analytics

enum class RateMeResponse {
    RATE_ME_RATE,
    RATE_ME_LATER,
    RATE_ME_NEVER
    ;
}
