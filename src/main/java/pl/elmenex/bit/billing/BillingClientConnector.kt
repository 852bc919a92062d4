/*
 * Wraps a billing client connection in a Flowable. Each subscription builds a fresh client through
 * the factory, starts its connection, and emits the client once setup reports OK. A failed setup
 * becomes an error, a service disconnect completes the stream, and disposing the subscription ends
 * the connection. The transformer is applied to the resulting stream and by default passes it
 * through unchanged.
 */
package pl.elmenex.bit.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.FlowableTransformer
import io.reactivex.functions.Cancellable
import timber.log.Timber

class BillingClientConnector(
        private val context: Context,
        private val factory: BillingClientFactory,
        private val transformer: FlowableTransformer<BillingClient, BillingClient> = FlowableTransformer { it }
) {

    fun observeConnection(listener: PurchasesUpdatedListener): Flowable<BillingClient> {
        // Nothing runs until subscription, and the factory is called inside subscribe, so each
        // subscriber gets its own client and connection.
        return Flowable.create(object : FlowableOnSubscribe<BillingClient> {

            override fun subscribe(emitter: FlowableEmitter<BillingClient>) {
                val client = factory.createBillingClient(context, listener)

                Timber.d("startConnection")

                client.startConnection(object : BillingClientStateListener {

                    override fun onBillingSetupFinished(result: BillingResult) {
                        val responseCode = result.responseCode

                        Timber.d("onBillingSetupFinished response $responseCode isReady ${client.isReady}")

                        // A setup result that arrives after disposal emits nothing. The ready
                        // client is ended here because the cancellable may already have run while
                        // the client was still connecting.
                        if (!emitter.isCancelled) {
                            when (responseCode) {
                                BillingClient.BillingResponseCode.OK -> {
                                    emitter.onNext(client)
                                }
                                else -> {
                                    // Any response code other than OK ends the stream with an
                                    // error built from the result.
                                    val exception = BillingException.fromResult(result)
                                    emitter.onError(exception)
                                }
                            }
                        } else if (client.isReady) {
                            client.endConnection()
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                        Timber.d("onBillingServiceDisconnected")

                        if (!emitter.isCancelled) {
                            // A disconnect ends the stream without an error, so subscribers must
                            // resubscribe to get a new connected client.
                            emitter.onComplete()
                        }
                    }
                })

                val cancel = Cancellable {
                    Timber.d("endConnection")
                    // endConnection is only called on a ready client. A client that is still
                    // connecting is ended later by the isReady branch in onBillingSetupFinished.
                    if (client.isReady) {
                        client.endConnection()
                    }
                }

                emitter.setCancellable(cancel)
            }
        }, BackpressureStrategy.LATEST)
                .compose(transformer)
    }
}
