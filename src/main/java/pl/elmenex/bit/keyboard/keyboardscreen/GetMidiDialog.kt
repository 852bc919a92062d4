/*
 * Waits for a MIDI note-on while the dialog is visible, passes its note number to the target
 * fragment, and closes. Each onStart posts a reset event to the shared event bus and then
 * subscribes. onStop clears that subscription. Events other than OnMidiCommand, and commands other
 * than NoteOnEvent, are ignored.
 */
package pl.elmenex.bit.keyboard.keyboardscreen

import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import org.koin.android.ext.android.inject
import pl.elmenex.bit.R
import pl.elmenex.bit.dialog.BaseDialogFragment
import pl.elmenex.bit.midi.NoteOnEvent
import pl.elmenex.bit.recorder.DeviceEvent
import pl.elmenex.bit.recorder.EventBus

class GetMidiDialog : BaseDialogFragment() {

  /**
   * Cast on the first note received; it throws ClassCastException if the target fragment does not
   * implement GetMidiDialogCallback.
   */
  private val callback: GetMidiDialogCallback by lazy { targetFragment as GetMidiDialogCallback }
  private val midiEventHandler: EventBus by inject()
  private val disposables = CompositeDisposable()

  interface GetMidiDialogCallback {
    fun onMidiNote(note: Int)
  }

  companion object {
    fun newInstance(context: Fragment): GetMidiDialog {
      val dialog = GetMidiDialog()
      dialog.setTargetFragment(context, 3)
      return dialog
    }
  }

  private fun selectMidiNote(note: Int, velocity: Int) {
    callback.onMidiNote(note)
    dismiss()
  }

  override fun onStop() {
    // Stops listening for MIDI input once the dialog is no longer visible; onStart listens again.
    disposables.clear()
    super.onStop()
  }

  override fun onStart() {
    super.onStart()
    // The reset is posted before subscribing, so this subscriber does not receive it.
    midiEventHandler.post(DeviceEvent.ResetEvent)
    val subscribe = midiEventHandler.events.subscribe {
      if (it is DeviceEvent.OnMidiCommand) {
        // Only NoteOnEvent has a branch; every other command falls through without effect.
        when (it.command) {
          is NoteOnEvent -> selectMidiNote(it.command.note, it.command.velocity)
        }
      }
    }
    subscribe.addTo(disposables)
  }


  override fun getLayoutId(): Int {
    return R.layout.get_midi_dialog_layout
  }
}
