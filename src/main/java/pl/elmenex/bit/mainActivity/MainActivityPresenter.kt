/*
 * Keeps main-screen state across activity recreation as a ViewModel and publishes one-shot UI
 * events through LiveData. initialize runs the start-counter reminder check once per instance and
 * subscribes to billing to track purchase state. onPageChanged consults that state before
 * requesting an ad.
 */
package pl.elmenex.bit.mainActivity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import pl.elmenex.bit.billing.RxBillingRepository
import pl.elmenex.bit.billing.RxBillingRepository.PurchaseState
import pl.elmenex.bit.dialog.BaseViewModel
import pl.elmenex.bit.recorder.ActivityStartStore
import pl.elmenex.bit.recorder.Sequencer
import timber.log.Timber

class MainActivityPresenter(
        private val preferences: ActivityStartStore,
        private val soundModel: Sequencer,
        private val billing: RxBillingRepository) : BaseViewModel() {

    enum class Screen {
        NORMAL, SOUNDSETUP, MIDISETUP
    }

    private val _screenEvents = MutableLiveData<Screen>()

    val screenEvents: LiveData<Screen>
        get() = _screenEvents

    private var firstLaunch = true

    private val _adRequests = MutableLiveData<ShowAdEvent>()
    val adRequests: MutableLiveData<ShowAdEvent>
        get() = _adRequests

    private val _remindEvents = MutableLiveData<RemindEvent>()
    val remindEvents: MutableLiveData<RemindEvent>
        get() = _remindEvents

    /**
     * Stays NOT_PURCHASED until billing emits, so an early switch to page 2 can still request an
     * ad.
     */
    private var purchaseState: PurchaseState = PurchaseState.NOT_PURCHASED

    override fun onCleared() {
        super.onCleared()
        // Persists the sequencer's data when the view model is discarded.
        soundModel.saveDb()
    }

    fun openMidiSetup() {
        _screenEvents.value = Screen.MIDISETUP
    }

    fun openSoundSetup() {
        _screenEvents.value = Screen.SOUNDSETUP
    }

    fun initialize() {
        if (firstLaunch) {
            // startCounter is matched against ReminderState ordinals. 0 schedules a reminder, 1
            // posts a remind event and 2 does nothing; any other value matches no branch and is
            // ignored.
            when (preferences.startCounter) {
                ReminderState.FIRST_RUN.ordinal -> preferences.remind()
                ReminderState.REMIND.ordinal -> _remindEvents.value = RemindEvent
                ReminderState.FORGET.ordinal -> Unit
            }
            firstLaunch = false
        }

        // Each call adds fresh subscriptions to the view model's disposables; errors are only
        // logged.
        billing.observePurchaseState()
                .subscribeBy(onError = { Timber.e(it) }, onNext = { purchaseState = it })
                .addTo(disposables)

        billing.acknowledgePurchases()
                .subscribeBy(onError = Timber::e)
                .addTo(disposables)
    }

    fun onPageChanged(position: Int) {
        // Position 2 is the settings tab, which only phones have.
        if (position == 2 && purchaseState == PurchaseState.NOT_PURCHASED) {
            _adRequests.value = ShowAdEvent
        }
    }
}
