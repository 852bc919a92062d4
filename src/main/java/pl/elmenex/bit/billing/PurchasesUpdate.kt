package pl.elmenex.bit.billing

import com.android.billingclient.api.Purchase

/**
 * What the PurchasesUpdatedListener of a billing connection receives.
 */
data class PurchasesUpdate(val responseCode: Int, val purchases: List<Purchase>)
