/*
 * Turns settings-screen actions into Sequencer changes and publishes the matching TempoState
 * through uiStateLive. Each select, enable/disable and tempo method writes uiState and calls the
 * corresponding Sequencer setter, so the screen state and the sequencer move together.
 * subscribeToEvents adds MIDI connection states to the same uiState stream and feeds purchase
 * state into buyState. Every subscription goes into the inherited disposables.
 */
package pl.elmenex.bit.settings.settingsscreen

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import pl.elmenex.bit.billing.RxBillingRepository
import pl.elmenex.bit.billing.RxBillingRepository.PurchaseState
import pl.elmenex.bit.dialog.BaseViewModel
import pl.elmenex.bit.recorder.EventBus
import pl.elmenex.bit.recorder.DeviceEvent
import pl.elmenex.bit.recorder.NoteDivision
import pl.elmenex.bit.recorder.Sequencer
import timber.log.Timber

class SettingsViewModel(
        private val model: Sequencer,
        private val midiEventHandler: EventBus,
        private val billing: RxBillingRepository
) : BaseViewModel() {
    /**
     * All kinds of state share this one LiveData, so it only holds the latest: choosing Quarter
     * after a tempo tap replaces SetBpm for a newly attached observer.
     */
    private val uiState = MutableLiveData<TempoState>();val uiStateLive: LiveData<TempoState>
        get() = uiState
    /**
     * Written only from the purchase-state stream in subscribeToEvents.
     */
    private val buyState = MutableLiveData<PurchaseState>();val buyStateLive: LiveData<PurchaseState>
        get() = buyState

    /**
     * Mode number equals bar count: selectMode3 emits TempoMode3 and sets 3 bars.
     */
    fun selectMode1() {
        uiState.value = TempoState.TempoMode1
        model.setBars(1)
    }

    fun selectMode2() {
        uiState.value = TempoState.TempoMode2
        model.setBars(2)
    }

    fun selectMode3() {
        uiState.value = TempoState.TempoMode3
        model.setBars(3)
    }

    fun selectMode4() {
        uiState.value = TempoState.TempoMode4
        model.setBars(4)
    }

    fun getTempo() = model.tempo
    fun reloadDatabase() {
        // resetDb runs on the calling thread before saveDb is subscribed on the io scheduler;
        // completion is handled on the main thread.
        model.resetDb()
        model
                .saveDb().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onComplete = {
                            Timber.d("db reloaded by reset button")
                        }
                ).addTo(disposables)
    }

    fun selectSixteenth() {
        uiState.value = TempoState.Sixteenth
        model.setQuantization(NoteDivision.SIXTEENTH)
    }

    fun selectQuarter() {
        uiState.value = TempoState.Quarter
        model.setQuantization(NoteDivision.QUARTER)
    }

    fun selectEighth() {
        uiState.value = TempoState.Eighth
        model.setQuantization(NoteDivision.EIGHTH)
    }

    fun disableMetronome() {
        model.setMetronomeEnabled(false)
        uiState.value = TempoState.Disabled
    }

    fun enableMetronome() {
        model.setMetronomeEnabled(true)
        uiState.value = TempoState.Enabled
    }

    /**
     * Only ConnectedEvent and DisconnectedEvent produce a state, and any other DeviceEvent is
     * ignored.
     */
    fun subscribeToEvents() {
        midiEventHandler
                .events
                .subscribe { state ->
                    if (state == DeviceEvent.ConnectedEvent) {
                        uiState.value = TempoState.MidiConnected
                    } else if (state == DeviceEvent.DisconnectedEvent) {
                        uiState.value = TempoState.MidiDisconnected
                    }
                }.addTo(disposables)
        // Errors are only logged, and buyState then keeps its last value.
        billing.observePurchaseState()
                .subscribeBy(
                        onError = { Timber.e(it) },
                        onNext = {
                            Timber.d("buy app state = $it")
                            buyState.value = it
                        }
                )
                .addTo(disposables)

    }


    /**
     * Emits ResetTempo only, and the Sequencer's tempo is left unchanged.
     */
    fun reset() {
        uiState.value = TempoState.ResetTempo
    }

    /**
     * TempoCalculator is a shared object that remembers the previous tap, so the first tap only
     * records its time and bpm stays 0. Taps at 1000 and 1500 ms give a 500 ms gap, and 60 / 0.5 =
     * 120 bpm.
     */
    fun tapTempo(time: Long) {
        TempoCalculator.onTap(time)
        // A zero bpm is skipped, which covers the first tap and gaps over 60 seconds, where the
        // division truncates below 1.
        if (TempoCalculator.getBpm() != 0) {
            uiState.value = TempoState.SetBpm(TempoCalculator.getBpm())
            model.setTempo(TempoCalculator.getBpm())
        }
    }

    fun setBpm(bpm: Int) {
        uiState.value = TempoState.SetBpm(bpm)
        model.setTempo(bpm)
    }


    /**
     * Only launch errors are handled here, and buyState changes only through observePurchaseState.
     */
    fun buy(activity: FragmentActivity) {
        billing.launchPurchaseFlow(activity)
                .subscribeBy(
                        onError = { Timber.e(it) }
                )
                .addTo(disposables)
    }
}
