/*
 * Drives a sixteen-track step editor. It keeps the selected track index, asks the Sequencer for
 * that track's step flags, and pushes one EditorEvent per change into a LiveData that the view
 * observes. start must be called first: it opens the editor, paints the current track, and
 * subscribes to the sequencer's event stream on the main thread, adding the subscription to the
 * inherited disposables. Transport state changes switch the play button, and save and load are
 * enabled only while stopped. Saving serializes the recorder settings with Gson; loading parses
 * them back and reports either success or a syntax error.
 */
package pl.elmenex.bit.editor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import pl.elmenex.bit.dialog.BaseViewModel
import pl.elmenex.bit.recorder.Recorder
import pl.elmenex.bit.recorder.RecorderState
import pl.elmenex.bit.recorder.Sequencer
import pl.elmenex.bit.recorder.TransportState

class RhythmEditorPresenter(private val model: Sequencer) : BaseViewModel() {

  private val events = MutableLiveData<EditorEvent>()
  /**
   * Index of the selected track, kept within 0..15 by nextTrack and previousTrack; every refresh,
   * clear and step toggle acts on this track.
   */
  private var position: Int = 0

  fun clearCurrentTrack() {
    model.clearTrack(position)
    refreshSteps(position)
  }

  fun getEvents(): LiveData<EditorEvent> {
    return events
  }

  fun onLoadClicked() {
    events.setValue(EditorEvent.OpenFilePicker)
  }

  fun nextTrack() {
    position++
    if (position > 15) position = 0
    refreshPosition()
    events.setValue(EditorEvent.SetCurrentTrack(position))
    model.triggerSound(position)
  }

  fun onPlayClicked() {
    // While the transport is running, a click only stops it; playback starts on a click made once
    // it is stopped.
    runWhenStopped {
      model.play()
    }
  }

  fun previousTrack() {
    // Stepping back from 0 wraps to 15, the same 16-track range as nextTrack.
    position--
    if (position < 0) position = 15
    refreshPosition()
    events.setValue(EditorEvent.SetCurrentTrack(position))
    model.triggerSound(position)
  }

  fun refreshPosition() {
    refreshSteps(position)
  }

  fun clearRhythm() {
    model.resetRecorder()
    refreshSteps(position)
  }

  fun onSaveClicked() {
    events.setValue(EditorEvent.ShowSaveLoadDialog)
  }

  fun start() {
    events.setValue(EditorEvent.OpenEditor)
    refreshSteps(position)
    // observeOn moves delivery to the main thread, which LiveData.setValue requires.
    val subscription = model.events.observeOn(AndroidSchedulers.mainThread())
      .subscribeBy(onNext = { event ->
        if (event is Recorder.RecorderEvent.StateChanged) {
          handleRecorderState(event)
        } else if (event is Recorder.RecorderEvent.CountChanged) {
          events.setValue(EditorEvent.SetPlayCount(event.count))
        } else if (event == Recorder.RecorderEvent.Reset) {
          // After a reset, indicators are cleared and the current track's buttons are repainted
          // from the sequencer.
          events.setValue(EditorEvent.ResetIndicators)
          refreshSteps(position)
        } else if (event is Recorder.RecorderEvent.MetronomeChanged) {

        } else if (event is Recorder.RecorderEvent.TrackPlayed) {

        }
      })

    subscription.addTo(disposables)
  }


  fun updateStep(index: Int) {
    // toggleFlag's return value is the step's new state, so only that one button is updated.
    events.setValue(EditorEvent.SetButton(index, model.toggleFlag(position, index)))
  }

  fun refreshSteps(i: Int) {
    val flags = model.getStepFlags(i)
    // Emits one SetButton per flag, with the flag's index as the step button index.
    flags.forEachIndexed { index, flag ->
      events.setValue(EditorEvent.SetButton(index, flag))
    }
  }

  private fun handleRecorderState(event: Recorder.RecorderEvent.StateChanged) {
    // Buttons are repainted from the model only on stop; the play and save/load states are emitted
    // for every state.
    if (event.state == TransportState.STOPPED) {
      events.setValue(EditorEvent.HideButtons)
      refreshSteps(position)
    }
    events.setValue(EditorEvent.SetPlayButton(event.state != TransportState.STOPPED))
    events.setValue(EditorEvent.SetSaveAndLoadEnabled(event.state == TransportState.STOPPED))
  }

  // Stops the running transport; runs the action only when it is already stopped.
  private fun runWhenStopped(action: () -> Unit) {
    if (model.recorderState != TransportState.STOPPED) {
      model.stop()
    } else {
      action()
    }
  }


  fun saveFile(fileName: String) {
    val fileContent = Gson().toJson(model.getRecorderSettings())
    // A name such as "beat" is emitted as "beat.rhythm" together with the JSON text.
    events.setValue(EditorEvent.SaveToFile("$fileName.rhythm", fileContent))
  }

  fun loadRhythm(fileContents: String) {
    try {
      val json = Gson().fromJson(fileContents, RecorderState::class.java)
      // Gson returns null for empty input; in that case the settings stay unchanged and no toast
      // is shown.
      if (json != null) {
        model.setRecorderSettings(json)
        events.setValue(EditorEvent.ShowLoadedToast)
      }
    } catch (e: JsonSyntaxException) {
      events.setValue(EditorEvent.ShowLoadErrorToast)
    }
  }

  companion object {
  }


}
