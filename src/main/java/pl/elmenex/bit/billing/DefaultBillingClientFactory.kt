/*
 * Builds a BillingClient with pending purchases enabled and the given listener receiving purchase
 * updates. Each call returns a new client that is not yet connected.
 */
package pl.elmenex.bit.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener

object DefaultBillingClientFactory : BillingClientFactory {

    override fun createBillingClient(activity: Context, updateListener: PurchasesUpdatedListener): BillingClient {
        val builder = BillingClient.newBuilder(activity)
        with(builder) {
            enablePendingPurchases()
            setListener(updateListener)
        }
        return builder.build()
    }
}
