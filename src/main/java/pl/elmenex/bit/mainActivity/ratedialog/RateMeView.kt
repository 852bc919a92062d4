/*
 * Lets the presenter close the rating dialog and open the store.
 */
package pl.elmenex.bit.mainActivity.ratedialog

interface RateMeView {
    fun dismissDialog()
    fun openStore()
}
