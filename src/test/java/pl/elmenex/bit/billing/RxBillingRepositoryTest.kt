/*
 * Robolectric tests of RxBillingRepository's purchase-state stream and purchase flow, run against
 * a BillingClient that answers setup, purchase updates and flow results through main-looper posts.
 * Each test builds a repository with repo(), sometimes with a factory that wraps or replaces
 * client creation, and subscribes with test(). It then drains the main looper with idle(), so the
 * posted answers arrive before the assertions. Recorded purchases are kept process-wide, so
 * tearDown clears them with resetForTest and also stops Koin.
 */
package pl.elmenex.bit.billing

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.elmenex.bit.billing.RxBillingRepository.PurchaseState.NOT_PURCHASED
import pl.elmenex.bit.billing.RxBillingRepository.PurchaseState.PURCHASED

@RunWith(RobolectricTestRunner::class)
class RxBillingRepositoryTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun repo(f: BillingClientFactory = DefaultBillingClientFactory) =
        RxBillingRepository(Wrapper(BillingClientConnector(ctx, f)))
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The token is the SKU followed by the state number, so the same SKU recorded in two states
     * gets two distinct tokens.
     */
    private fun buy(sku: String, state: Int) = BillingClient.recordPurchaseForTest(Purchase(sku, state, sku + state))
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    @After
    fun tearDown() {
        BillingClient.resetForTest()
        stopKoin()
    }

    @Test
    fun purchasedOnlyForOneTimeBuyInStatePurchased() {
        // Both are recorded before subscribing: the other SKU is fully purchased and one_time_buy
        // is only pending, and neither may turn the first emission into PURCHASED.
        buy("other", Purchase.PurchaseState.PURCHASED)
        buy("one_time_buy", Purchase.PurchaseState.PENDING)
        val ts = repo().observePurchaseState().test()
        idle()
        // Recorded after setup, so BillingClient posts it to the connected client's listener, and
        // the next idle() delivers it and should flip the stream to PURCHASED.
        buy("one_time_buy", Purchase.PurchaseState.PURCHASED)
        idle()
        ts.assertValues(NOT_PURCHASED, PURCHASED)
        ts.dispose()
        // A fresh repository must report PURCHASED at once, because recorded purchases outlive the
        // first client until tearDown.
        val again = repo().observePurchaseState().test()
        idle()
        again.assertValues(PURCHASED)
        again.dispose()
    }

    @Test
    fun failedUpdateIsNotPurchased() {
        val listeners = ArrayList<PurchasesUpdatedListener>()
        // The factory keeps every listener it is handed, so the test can call onPurchasesUpdated
        // itself, and still builds the client the default way.
        val ts = repo { c, l -> listeners.add(l); DefaultBillingClientFactory.createBillingClient(c, l) }
            .observePurchaseState().test()
        idle()
        // Code 6 is not OK (0), so even a listed one_time_buy purchase must yield a second
        // NOT_PURCHASED, not PURCHASED.
        listeners.forEach { it.onPurchasesUpdated(result(6), listOf(Purchase("one_time_buy", 1, "t"))) }
        ts.assertValues(NOT_PURCHASED, NOT_PURCHASED)
        ts.dispose()
    }

    @Test
    fun failedSetupEndsWithError() {
        val ts = repo { _, l ->
            object : BillingClient(l) {
                // Setup answers code 3 at once instead of posting success, so the stream must end
                // with a BillingException that carries 3.
                override fun startConnection(s: BillingClientStateListener) = s.onBillingSetupFinished(result(3))
            }
        }.observePurchaseState().test()
        idle()
        ts.assertError { it is BillingException && it.responseCode == 3 }
    }

    @Test
    fun purchaseFlowFails() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val ts = repo().launchPurchaseFlow(activity).test()
        idle()
        // BillingClient.launchBillingFlow answers 3 only on a connected client and 2 before that,
        // so expecting 3 also shows the flow waited for setup.
        ts.assertError { it is BillingException && it.responseCode == 3 }
    }
}
