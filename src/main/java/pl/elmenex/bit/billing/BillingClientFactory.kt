/*
 * Abstracts billing client creation so BillingClientConnector can build one client per
 * subscription with its purchase listener.
 */
package pl.elmenex.bit.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener

fun interface BillingClientFactory {

    fun createBillingClient(context: Context, updateListener: PurchasesUpdatedListener): BillingClient
}
