/*
 * Opens a USB device's audio-class MIDI interface and feeds its first input endpoint to a
 * MidiReader thread. open finds the endpoint, then claims the interface and starts the reader;
 * close stops the reader, releases and closes the connection and clears the stored interface,
 * endpoint and connection. The reader posts events through a Handler created with this object, so
 * they arrive on the thread that constructed it, which must have a Looper.
 */
package pl.elmenex.bit.midi

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import timber.log.Timber

private const val MIDI_SUBCLASS = 0x3
private const val USB_DIR_IN = UsbConstants.USB_DIR_IN
private const val MIDI_CLASS = UsbConstants.USB_CLASS_AUDIO

class UsbMidiConnection(private val device: UsbDevice, private val manager: UsbManager, private val callback: MidiListener) {

    /**
     * The reader is a Thread created once per connection object, and a Thread can be started only
     * once, so open can start reading at most once per instance.
     */
    private val reader = MidiReader(Handler(), callback)

    private var midiInterface: UsbInterface? = null
    private var inEndpoint: UsbEndpoint? = null
    private var connection: UsbDeviceConnection? = null


    /**
     * Returns true at the first IN endpoint of the first matching interface, storing both; false
     * leaves them unchanged.
     */
    private fun findMidiEndpoint(): Boolean {
        for(i in 0 until device.interfaceCount) {
            val ui = device.getInterface(i)
            if (ui.interfaceClass == MIDI_CLASS && ui.interfaceSubclass == MIDI_SUBCLASS) {
                for(j in 0 until ui.endpointCount) {
                    val ue = ui.getEndpoint(j)
                    if (ue.direction == USB_DIR_IN) {
                        inEndpoint = ue
                        midiInterface = ui
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Does nothing unless findMidiEndpoint stored both values; when openDevice returns null the
     * reader is not started.
     */
    private fun connect() {
        val endpoint = inEndpoint ?: return
        val iface = midiInterface ?: return


        connection = manager.openDevice(device)
        connection?.let {
            // Passing true forces the claim, disconnecting a kernel driver that holds the
            // interface.
            it.claimInterface(iface, true)
            // Endpoint and connection are set before start so that run sees them when it sizes its
            // buffers.
            reader.endpoint = endpoint
            reader.connection = it
            callback.onConnected()
            reader.start()
        }
    }

    private fun disconnect() {
        // The reader checks running before each read, so it stops once its current transfer
        // returns.
        reader.running = false
        connection?.releaseInterface(midiInterface)
        connection?.close()
        midiInterface = null
        connection = null
        inEndpoint = null
    }


    fun close() {
        Timber.d("close device")
        disconnect()
    }

    fun open() {
        Timber.d("open device")
        if (findMidiEndpoint()) {
            connect()
        }
    }

    companion object {

    }
}
