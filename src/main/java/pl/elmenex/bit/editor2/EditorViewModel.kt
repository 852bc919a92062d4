/*
 * Drives a 16-pad sample editor screen. Pad taps and incoming MIDI notes are routed by the current
 * mode into pad playback, a track selection, or a sound start or stop. Every screen change is sent
 * as a ScreenEvent through one LiveData. start() wires the recorder, MIDI and billing streams. The
 * mode set by enterEditMode, enterMidiMode and resetToNormal decides what onTrackSelected does,
 * and the selectedTrack it stores is the pad that loadSample and assignMidiTrack later change.
 * Disk work runs on the io scheduler and returns to the main thread before touching uiEvents, and
 * each subscription is added to disposables.
 */
package pl.elmenex.bit.editor2

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import pl.elmenex.bit.R
import pl.elmenex.bit.billing.RxBillingRepository
import pl.elmenex.bit.dialog.BaseViewModel
import pl.elmenex.bit.midi.MidiEvent
import pl.elmenex.bit.midi.MidiStatus
import pl.elmenex.bit.midi.NoteOffEvent
import pl.elmenex.bit.midi.NoteOnEvent
import pl.elmenex.bit.recorder.EventBus
import pl.elmenex.bit.recorder.DeviceEvent
import pl.elmenex.bit.recorder.Recorder
import pl.elmenex.bit.recorder.Sequencer
import pl.elmenex.bit.recorder.TransportState
import timber.log.Timber
import java.util.Locale
import java.util.concurrent.Callable

class EditorViewModel(
        private val model: Sequencer,
        private val midiEventHandler: EventBus,
        private val loadFileUseCase: FileImporter,
        private val billing: RxBillingRepository
) : BaseViewModel() {

    enum class EditorMode {
        NORMAL,
        EDIT,
        MIDI
    }

    private val purchaseData = MutableLiveData<RxBillingRepository.PurchaseState>()

    private var mode = EditorMode.NORMAL

    /**
     * Stays -1 until a pad is tapped in EDIT or MIDI mode, and loadSample and assignMidiTrack pass
     * it on unchanged.
     */
    private var selectedTrack: Int = -1

    private val uiEvents = MutableLiveData<ScreenEvent>()

    val purchaseLiveData: LiveData<RxBillingRepository.PurchaseState>
        get() = purchaseData

    val uiEventLiveData: LiveData<ScreenEvent>
        get() = uiEvents

    fun enterEditMode() {
        mode = EditorMode.EDIT
        // Sends one event per pad, then ButtonsUpdated to mark the end of the batch. setValue
        // dispatches each event at once to active observers, but an observer that is not active
        // only receives the last one.
        for (i in 0..15) {
            uiEvents.value = ScreenEvent.SetButtonEdit(i, model.isPathSet(i))
        }
        uiEvents.value = ScreenEvent.ButtonsUpdated
    }

    fun enterMidiMode() {
        mode = EditorMode.MIDI
        for (i in 0..15) {
            // The pad's stored MIDI number is turned into a note name for the button label.
            uiEvents.value = ScreenEvent.SetButtonMidi(i, MidiStatus.instance.noteName(model.midiAt(i)))
        }
        uiEvents.value = ScreenEvent.ButtonsUpdated
    }

    // Subscribes to recorder, MIDI and billing updates and loads the database.
    fun start() {
        model.events.subscribeBy(onNext = {
            if (it is Recorder.RecorderEvent.StateChanged) {
                handleRecorderState(it)
            }
        }).addTo(disposables)
        midiEventHandler.events.subscribeBy(onNext = {
            if (it is DeviceEvent.OnMidiCommand) {
                handleMidiEvent(it.command)
            }
        }).addTo(disposables)

        // HideProgress is posted when loadDb completes or fails.
        uiEvents.value = ScreenEvent.ShowProgress

        // loadDb is subscribed on io and observed on main, because setting uiEvents.value must
        // happen on the main thread.
        val loadDbCompletable = model.loadDb()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        loadDbCompletable.subscribeBy(onError = {
            Timber.e(it)
            uiEvents.value = ScreenEvent.HideProgress
        }, onComplete = {
            uiEvents.value = ScreenEvent.HideProgress
        }).addTo(disposables)

        val purchaseStates = billing.observePurchaseState()
        // postValue is used because this stream is not moved to the main thread. Errors are only
        // logged.
        purchaseStates.subscribeBy(onError = { Timber.e(it) }, onNext = {
            purchaseData.postValue(it)
        }).addTo(disposables)
    }

    fun onRecordClicked() {
        runWhenStopped { model.record() }
    }

    fun onPlayClicked() {
        runWhenStopped { model.play() }
    }

    private fun playTrack(track: Int) {
        model.triggerSound(track)
    }

    fun stopTrack(track: Int) {
        model.stopSample(track)
    }

    fun resetToNormal() {
        mode = EditorMode.NORMAL
        showNormalButtons()
    }

    private fun showNormalButtons() {
        for (i in 0..15) {
            uiEvents.value = ScreenEvent.SetButtonNormal(i)
        }
        uiEvents.value = ScreenEvent.ShowNormalButtons
    }

    fun onTrackSelected(track: Int) {
        // In NORMAL mode a tap plays the pad. In EDIT or MIDI mode it only remembers the pad and
        // asks the screen for the matching editor.
        when (mode) {
            EditorMode.NORMAL -> playTrack(track)
            EditorMode.EDIT -> {
                selectedTrack = track
                uiEvents.value = ScreenEvent.ShowEditTrack
            }
            EditorMode.MIDI -> {
                selectedTrack = track
                uiEvents.value = ScreenEvent.ShowMidiTrack
            }
        }
    }

    fun loadSample(path: String): Completable =
            Completable.fromCallable(Callable {
                // The check ignores case, so "Kick.WAV" passes. Files from FileImporter always end
                // in ".wav". Any other path posts a toast but still completes, so saveDb still
                // runs. postValue is used because this callable runs on io when called from
                // importAndLoad.
                if (path.toLowerCase(Locale.getDefault()).endsWith(".wav")) {
                    model.setPath(selectedTrack, path)
                } else {
                    uiEvents.postValue(ScreenEvent.ShowToast(R.string.supported_types_error))
                }
            }).andThen(model.saveDb())

    fun assignMidiTrack(midi: Int?) {
        // A null or -1 note shows an error toast and hides progress without saving anything.
        if (midi == null || midi == -1) {
            uiEvents.value = ScreenEvent.HideProgress
            uiEvents.value = ScreenEvent.ShowToast(R.string.midi_error)
        } else {
            uiEvents.value = ScreenEvent.ShowProgress
            val midiAssignment = model.setMidiAndSave(selectedTrack, midi)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            // On success, MIDI mode is entered again so the pad labels show the new note. Errors
            // only hide progress and are not logged.
            midiAssignment.subscribeBy(onError = {
                uiEvents.value = ScreenEvent.HideProgress
            }, onComplete = {
                uiEvents.value = ScreenEvent.HideProgress
                enterMidiMode()
            }).addTo(disposables)
        }
    }

    // Stops the running transport first; the action only runs when already stopped.
    private fun runWhenStopped(action: () -> Unit) {
        // For example, pressing Play during playback stops it, and a second press starts playback.
        if (model.recorderState != TransportState.STOPPED) {
            model.stop()
        } else {
            action()
        }
    }

    /**
     * The copy, the path check and the save all run on io. Errors are logged and hide the
     * progress.
     */
    fun importAndLoad(data: Uri) {
        uiEvents.value = ScreenEvent.ShowProgress
        // The copied file's path feeds loadSample. The single subscribeOn moves the whole chain,
        // copy included, onto io.
        val load = loadFileUseCase.run(data)
                .flatMapCompletable { loadSample(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        load.subscribeBy(onError = {
            Timber.e(it)
            uiEvents.value = ScreenEvent.HideProgress
        }, onComplete = {
            enterEditMode()
            uiEvents.value = ScreenEvent.HideProgress
        }).addTo(disposables)
    }

    private fun handleRecorderState(event: Recorder.RecorderEvent.StateChanged) {
        // While playing, only Play stays enabled, and while recording only Rec does. The enabled
        // button then acts as stop through runWhenStopped.
        when (event.state) {
            TransportState.STOPPED -> {
                uiEvents.value = ScreenEvent.SetRecButtonEnabled(true)
                uiEvents.value = ScreenEvent.SetPlayButtonEnabled(true)
            }
            TransportState.PLAY -> {
                uiEvents.value = ScreenEvent.SetRecButtonEnabled(false)
                uiEvents.value = ScreenEvent.SetPlayButtonEnabled(true)
            }
            TransportState.REC -> {
                uiEvents.value = ScreenEvent.SetRecButtonEnabled(true)
                uiEvents.value = ScreenEvent.SetPlayButtonEnabled(false)
            }
        }
    }

    private fun handleMidiEvent(event: MidiEvent) {
        when (event) {
            is NoteOnEvent -> {
                // A note with no mapped pad gives null and is ignored. NoteOff events are looked
                // up the same way to stop the sound.
                val track = model.indexOfMidi(event.note)
                if (track != null) {
                    playTrack(track)
                }
            }
            is NoteOffEvent -> {
                val track = model.indexOfMidi(event.note)
                if (track != null) {
                    stopTrack(track)
                }
            }
        }
    }
}
