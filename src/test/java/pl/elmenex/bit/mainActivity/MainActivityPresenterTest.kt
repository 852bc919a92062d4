/*
 * Robolectric tests of MainActivityPresenter's reminder and ad decisions, with the start counter
 * kept in ActivityStartStore and the paid state taken from the billing repository. presenter()
 * counts every remindEvents and adRequests emission, calls initialize() and drains the main
 * looper, so billing setup answers have arrived before a test reads the counters. The store field
 * and recorded purchases are shared by all presenter() calls in a test, so later presenters see
 * what earlier ones left.
 */
package pl.elmenex.bit.mainActivity

import android.media.SoundPool
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.elmenex.bit.billing.BillingClientConnector
import pl.elmenex.bit.billing.DefaultBillingClientFactory
import pl.elmenex.bit.billing.RxBillingRepository
import pl.elmenex.bit.billing.Wrapper
import pl.elmenex.bit.recorder.ActivityStartStore
import pl.elmenex.bit.recorder.FileDb
import pl.elmenex.bit.recorder.Recorder
import pl.elmenex.bit.recorder.Sequencer
import pl.elmenex.bit.recorder.SoundPlayer
import pl.elmenex.bit.util.FileStore

@RunWith(RobolectricTestRunner::class)
class MainActivityPresenterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = ActivityStartStore(FileStore(ctx))
    private var reminds = 0
    private var ads = 0

    private fun presenter() = MainActivityPresenter(store,
        Sequencer(SoundPlayer(ctx, SoundPool(10, 3, 0), 1f), Recorder(), FileDb(FileStore(ctx))),
        RxBillingRepository(Wrapper(BillingClientConnector(ctx, DefaultBillingClientFactory)))).apply {
        remindEvents.observeForever { reminds++ }
        adRequests.observeForever { ads++ }
        initialize()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        BillingClient.resetForTest()
        stopKoin()
    }

    @Test
    fun reminderBranches() {
        presenter()
        // After the first initialize the stored counter must equal REMIND's ordinal, with no
        // reminder emitted yet.
        assertEquals(ReminderState.REMIND.ordinal, store.startCounter)
        assertEquals(0, reminds)
        // This presenter is initialized twice, once inside presenter() and once here, and exactly
        // one reminder must result.
        presenter().initialize()
        assertEquals(1, reminds)
        // After forget, a new presenter must not remind again, so the count stays at 1.
        store.forget()
        presenter()
        assertEquals(1, reminds)
    }

    @Test
    fun adOnPage2OnlyWhenUnpaid() {
        val p = presenter()
        // Pages 0, 1 and 3 must never request an ad; page 2 must request one while nothing is
        // purchased.
        listOf(0, 1, 3).forEach { p.onPageChanged(it) }
        assertEquals(0, ads)
        p.onPageChanged(2)
        assertEquals(1, ads)
    }

    @Test
    fun noAdWhenPurchased() {
        // No client is connected yet, so recordPurchaseForTest notifies none of this presenter's
        // listeners; the purchase can only be found by querying purchases after setup.
        BillingClient.recordPurchaseForTest(Purchase("one_time_buy", Purchase.PurchaseState.PURCHASED, "t"))
        presenter().onPageChanged(2)
        assertEquals(0, ads)
    }
}
