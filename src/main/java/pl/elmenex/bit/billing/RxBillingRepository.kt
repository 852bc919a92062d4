/*
 * Exposes billing operations for the single in-app product one_time_buy on top of RxBilling.
 * Purchase state combines live purchase updates with a query of existing in-app purchases, so both
 * a new purchase and an earlier one report PURCHASED. The purchase flow first queries product
 * details and launches billing with the first result. Acknowledging takes every purchase from each
 * update and acknowledges it by its token.
 */
package pl.elmenex.bit.billing

import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.Function

class RxBillingRepository(private val rxBilling: RxBilling) {

    /**
     * The merged stream emits one state per update and one from the query, in whatever order they
     * arrive, so subscribers may see several values.
     */
    fun observePurchaseState(): Flowable<PurchaseState> {
        return rxBilling.observeUpdates()
                .map(PurchaseStateMapper)
                .mergeWith(rxBilling.getPurchases("inapp").map(PurchaseStateFinder))
    }

    fun querySkuDetails(): Single<List<SkuDetails>> {
        val params = SkuDetailsParams.newBuilder().apply {
            setSkusList(listOf("one_time_buy"))
            setType("inapp")
        }.build()

        return rxBilling.getSkuDetails(params)
    }

    fun launchPurchaseFlow(activity: FragmentActivity): Completable {
        // An empty details list makes first() throw, so the Completable fails instead of launching
        // a flow.
        return querySkuDetails()
                .flatMapCompletable { list ->
                    val params = BillingFlowParams.newBuilder()
                            .setSkuDetails(list.first())
                            .build()
                    rxBilling.launchFlow(activity, params)
                }
    }

    fun acknowledgePurchases(): Completable {
        return rxBilling.observeUpdates()
                .flatMapIterable(PurchasesExtractor)
                .flatMapCompletable { purchase ->
                    val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    // Acknowledgements run concurrently through flatMapCompletable. The
                    // Completable finishes only when the update stream completes.
                    rxBilling.acknowledge(params)
                }
    }

    private object PurchaseStateMapper : Function<PurchasesUpdate, PurchaseState> {

        override fun apply(it: PurchasesUpdate): PurchaseState {
            // Only a zero response code looks at the purchases. Any other code maps to
            // NOT_PURCHASED whatever the list holds.
            return if(it.responseCode == 0) {
                PurchaseStateFinder.apply(it.purchases)
            } else {
                PurchaseState.NOT_PURCHASED
            }
        }
    }

    private object PurchaseStateFinder : Function<List<Purchase>, PurchaseState> {

        override fun apply(list: List<Purchase>): PurchaseState {
            list.forEach {
                // For example, a one_time_buy entry in PENDING state is not counted. Only a
                // PURCHASED entry for that SKU returns PURCHASED early.
                val found = it.sku == "one_time_buy" && it.purchaseState == Purchase.PurchaseState.PURCHASED
                if(found) {
                    return PurchaseState.PURCHASED
                }
            }
            return PurchaseState.NOT_PURCHASED
        }
    }

    private object PurchasesExtractor : Function<PurchasesUpdate, List<Purchase>> {

        override fun apply(it: PurchasesUpdate): List<Purchase> = it.purchases
    }

    enum class PurchaseState {
        PURCHASED,
        NOT_PURCHASED
    }
}
