/*
 * Declares the billing operations the app subscribes to. It offers one Flowable of purchase
 * updates and Singles for the purchases and SKU queries. It also offers Completables that only
 * report whether launching the flow or acknowledging a purchase succeeded.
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

/**
 * Billing calls as streams. A response code other than OK fails the Single or Completable with a
 * BillingException.
 */
interface RxBilling {

    fun observeUpdates(): Flowable<PurchasesUpdate>

    fun getPurchases(skuType: String): Single<List<Purchase>>

    fun getSkuDetails(params: SkuDetailsParams): Single<List<SkuDetails>>

    fun launchFlow(activity: FragmentActivity, params: BillingFlowParams): Completable

    fun acknowledge(params: AcknowledgePurchaseParams): Completable
}
