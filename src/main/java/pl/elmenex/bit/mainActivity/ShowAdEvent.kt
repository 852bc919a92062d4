/*
 * Data-free marker telling the activity to show an interstitial ad.
 */
package pl.elmenex.bit.mainActivity

object ShowAdEvent
