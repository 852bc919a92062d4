package pl.elmenex.bit.billing

import androidx.fragment.app.FragmentActivity
import c.b.a.a.a_2
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import d.b.o
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.functions.Function

class RxBillingRepository(private val rxBilling: RxBilling) {

    fun observePurchaseState(): Flowable<PurchaseState> {
        // Both the live updates and the current getPurchases("inapp") list are reduced to
        // PurchaseState by the same finder rule.
        return rxBilling.observeUpdates()
                .e(PurchaseStateMapper)
                .a(rxBilling.getPurchases("inapp").b(PurchaseStateFinder))
    }

    fun querySkuDetails(): o<List<SkuDetails>> {
        val params = SkuDetailsParams.newBuilder().apply {
            // Only "one_time_buy" is queried, and PurchaseStateFinder matches the same id, so both
            // must change together.
            setSkusList(listOf("one_time_buy"))
            setType("inapp")
        }.build()

        return rxBilling.getSkuDetails(params)
    }

    fun launchPurchaseFlow(activity: FragmentActivity): Completable {
        return querySkuDetails()
                .a { list ->
                    val params = BillingFlowParams.newBuilder()
                            .setSkuDetails(list.first())
                            .build()
                    rxBilling.launchFlow(activity, params)
                }
    }

    fun acknowledgePurchases(): Completable {
        return rxBilling.observeUpdates()
                .c(PurchasesExtractor)
                .b { purchase ->
                    val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    rxBilling.acknowledge(params)
                }
    }

    private object PurchaseStateMapper : Function<a_2, PurchaseState> {

        override fun apply(it: a_2): PurchaseState {
            // Any value other than 0 yields NOT_PURCHASED without looking at purchases, so a
            // failed update never becomes an error.
            return if(it.a() == 0) {
                PurchaseStateFinder.apply(it.b())
            } else {
                PurchaseState.NOT_PURCHASED
            }
        }
    }

    private object PurchaseStateFinder : Function<List<Purchase>, PurchaseState> {

        override fun apply(list: List<Purchase>): PurchaseState {
            list.forEach {
                // Only the PURCHASED state for "one_time_buy" counts. The first match ends the
                // scan, and an empty list gives NOT_PURCHASED.
                val found = it.e() == "one_time_buy" && it.b() == Purchase.PurchaseState.PURCHASED
                if(found) {
                    return PurchaseState.PURCHASED
                }
            }
            return PurchaseState.NOT_PURCHASED
        }
    }

    private object PurchasesExtractor : Function<a_2, List<Purchase>> {

        override fun apply(it: a_2): List<Purchase> = it.b()
    }

    enum class PurchaseState {
        PURCHASED,
        NOT_PURCHASED
    }
}
