/*
 * Connects the USB MIDI device named in an intent, watches for detachment and relays connection
 * state and each incoming MIDI event onto the recorder's event bus. attach opens the device,
 * registers a detach receiver and keeps the screen on when the context is MainActivity; detach
 * unregisters the receiver, closes the device, clears that flag and posts a disconnected event.
 * The manager is the listener for the connection, so events the reader posts arrive through
 * onMessage.
 */
package pl.elmenex.bit.midi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.view.WindowManager

import pl.elmenex.bit.mainActivity.MainActivity
import pl.elmenex.bit.recorder.DeviceEvent.OnMidiCommand
import pl.elmenex.bit.recorder.DeviceEvent.ConnectedEvent
import pl.elmenex.bit.recorder.DeviceEvent.DisconnectedEvent
import pl.elmenex.bit.recorder.EventBus
import timber.log.Timber

class UsbDeviceManager(private val midiEventHandler: EventBus): MidiListener {

    private var device: UsbMidiConnection? = null
    private var detachReceiver: DetachReceiver? = null


    fun attach(intent: Intent?, context: Context?) {
        val usbManager = context?.getSystemService(Context.USB_SERVICE) as UsbManager

        // When the intent carries no device, nothing is opened, registered or posted.
        intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)?.let {
            device = UsbMidiConnection(it, usbManager, this)
            device?.open()
            detachReceiver = DetachReceiver()
            // The receiver is registered on this context, so detach must be given the same context
            // to unregister it.
            context.registerReceiver(detachReceiver, detachReceiver?.createFilter())
            if (context is MainActivity) {
                context.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            Timber.d("device connected")
            midiEventHandler.post(ConnectedEvent)
        }
    }


    fun detach(context: Context) {
        // Nulling the field lets a second detach skip unregistering.
        detachReceiver?.let { context.unregisterReceiver(it) ; detachReceiver = null }
        device?.close()
        if (context is MainActivity) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        midiEventHandler.post(DisconnectedEvent)
    }


    override fun onConnected() {

    }

    /**
     * Runs on the thread of the reader's Handler and wraps each event for the bus.
     */
    override fun onMessage(command: MidiEvent) {
        midiEventHandler.post(OnMidiCommand(command))
    }


    /**
     * Inner, so onReceive can call the enclosing manager's detach.
     */
    inner class DetachReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (UsbManager.ACTION_USB_DEVICE_DETACHED == intent?.action)
                // Any detach broadcast detaches the current device, whichever device was removed.
                detach(context)
        }

        fun createFilter(): IntentFilter = IntentFilter().apply { addAction(UsbManager.ACTION_USB_DEVICE_DETACHED) }
    }
}
