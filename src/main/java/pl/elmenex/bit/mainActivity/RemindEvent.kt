/*
 * Data-free marker posted to ask the activity to show the rating dialog.
 */
package pl.elmenex.bit.mainActivity

object RemindEvent
