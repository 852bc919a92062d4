/*
 * Turns the listener-and-client API of BillingClientConnector into RxJava streams. The one-shot
 * calls share withClient, which subscribes with a listener that drops updates and maps the first
 * client to the call's Single. Either checked or the SKU callback turns a non-OK code into a
 * BillingException. Only observeUpdates installs a real listener, and it forwards each callback
 * into a buffered Flowable.
 */
package pl.elmenex.bit.billing

import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

/**
 * RxBilling over BillingClientConnector: every call opens its own connection and uses the client
 * it emits. The connection ends when the stream is disposed or, for a Single or Completable, once
 * the call has answered.
 */
class Wrapper(private val connector: BillingClientConnector) : RxBilling {

    // Calls that only need the client leave purchase updates to observeUpdates.
    private val ignoreUpdates = PurchasesUpdatedListener { _, _ -> }

    /**
     * BUFFER queues updates the subscriber has not yet taken instead of dropping them.
     */
    override fun observeUpdates(): Flowable<PurchasesUpdate> =
            Flowable.create<PurchasesUpdate>({ emitter ->
                val listener = PurchasesUpdatedListener { result, purchases ->
                    emitter.onNext(PurchasesUpdate(result.responseCode, purchases ?: emptyList()))
                }
                // Errors and the end of the connection end the updates too.
                val connection = connector.observeConnection(listener)
                        .subscribe({}, { emitter.onError(it) }, { emitter.onComplete() })
                // Disposing the Flowable disposes the connection subscription and so ends the
                // connection.
                emitter.setDisposable(connection)
            }, BackpressureStrategy.BUFFER)

    override fun getPurchases(skuType: String): Single<List<Purchase>> = withClient { client ->
        val result = client.queryPurchases(skuType)
        checked(result.billingResult).map { result.purchasesList ?: emptyList<Purchase>() }
    }

    override fun getSkuDetails(params: SkuDetailsParams): Single<List<SkuDetails>> = withClient { client ->
        Single.create<List<SkuDetails>> { emitter ->
            client.querySkuDetailsAsync(params) { result, list ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    emitter.onSuccess(list ?: emptyList())
                } else {
                    emitter.onError(BillingException.fromResult(result))
                }
            }
        }
    }

    override fun launchFlow(activity: FragmentActivity, params: BillingFlowParams): Completable =
            withClient { client -> checked(client.launchBillingFlow(activity, params)) }.ignoreElement()

    override fun acknowledge(params: AcknowledgePurchaseParams): Completable = withClient { client ->
        Single.create<BillingResult> { emitter ->
            client.acknowledgePurchase(params) { result -> emitter.onSuccess(result) }
        }.flatMap { checked(it) }
    }.ignoreElement()

    /**
     * Runs the call on the first client the connection emits. The connection stays open until the
     * call has answered, then the first answer disposes it.
     */
    private fun <T> withClient(call: (BillingClient) -> Single<T>): Single<T> =
            connector.observeConnection(ignoreUpdates)
                    .flatMapSingle { call(it) }
                    .firstOrError()

    /**
     * Shared by getPurchases, launchFlow and acknowledge; getSkuDetails tests the code inline
     * because its callback also brings the list.
     */
    private fun checked(result: BillingResult): Single<BillingResult> =
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                Single.just(result)
            } else {
                Single.error(BillingException.fromResult(result))
            }
}
