/*
 * Runs a background thread that reads USB-MIDI bulk transfers, splits them into 4-byte packets,
 * decodes each packet into a note-on, note-off or control-change event and posts it to the given
 * Handler's thread for the listener. endpoint and connection must be set before start(), because
 * run sizes its buffers from the endpoint on entry. Clearing running or connection ends the loop,
 * and bytes past the last whole packet carry over to the next read.
 */
package pl.elmenex.bit.midi

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.os.Handler

private const val PACKET_SIZE = 4

class MidiReader(private val backHandle: Handler, val callback: MidiListener): Thread() {

    var endpoint: UsbEndpoint? = null
    var connection: UsbDeviceConnection? = null
    @Volatile var running = false


    override fun run() {
        running = true

        // Buffers are sized once from the endpoint; incoming holds one read plus the fewer than
        // four bytes carried over, so twice the packet size is enough.
        val readBuffer = ByteArray(endpoint?.maxPacketSize ?: 0)
        var incoming = ByteArray((endpoint?.maxPacketSize ?: 0) * 2)
        var leftOver = ByteArray((endpoint?.maxPacketSize ?: 0) * 2)
        var existingBytes = 0

        while(running) {
            val conn = connection ?: break
            // A timeout of 0 makes the transfer wait without limit; a zero or negative result adds
            // nothing and the loop reads again.
            var ret = conn.bulkTransfer(endpoint, readBuffer, readBuffer.size, 0)


            if (ret > 0) {
                readBuffer.copyInto(incoming, existingBytes, 0, ret)
                existingBytes += ret

                // only whole 4-byte packets are dispatched; the remainder moves to the buffer start
                if (existingBytes >= PACKET_SIZE) {
                    // For example, 10 buffered bytes give a chunk of 8, that is two packets, with
                    // 2 bytes kept for the next read.
                    var chunkSize = (existingBytes - (existingBytes % PACKET_SIZE))
                    incoming.copyInto(leftOver, 0, 0, chunkSize)
                    existingBytes -= chunkSize


                    // Moves the remaining bytes to the front of incoming; copyInto returns the
                    // same array it wrote into.
                    incoming = incoming.copyInto(destination = incoming, destinationOffset = 0, startIndex = chunkSize, endIndex = chunkSize + existingBytes)

                    var i = 0
                    while (i < chunkSize) {
                        // Bytes widen to Int with their sign, so values of 0x80 and above become
                        // negative until dispatchPacket masks them.
                        dispatchPacket(leftOver.copyOfRange(i, i + PACKET_SIZE).asIterable().map { it.toInt()})
                        i += PACKET_SIZE
                    }
                }
            }

        }
    }


    private fun dispatchPacket(header: List<Int>) {
        // All-zero packets are skipped without posting anything.
        if (header.all{ it == 0 } ) return

        // The first byte packs the cable in its high nibble and the code index in its low nibble;
        // for example 0x19 gives cable 1 and info 9, a note on.
        val cable = (header[0] shr 4) and 0xf
        val info = header[0] and 0xf
        // This is the whole MIDI status byte; the event classes keep only its low four bits as the
        // channel.
        val channel = header[1] and 0xff
        val note = header[2] and 0xff
        val velocity = header[3] and 0xff

        val message: MidiEvent? = when {
            info == MidiStatus.instance.noteOnStatus -> {
                // catch bogus note offs
                if (velocity == 0) {
                    NoteOffEvent(cable, channel, note, velocity)
                } else {
                    NoteOnEvent(cable, channel, note, velocity)
                }
            }
            info == MidiStatus.instance.noteOffStatus -> {
                NoteOffEvent(cable, channel, note, velocity)
            }
            info == MidiStatus.instance.controlChangeStatus -> {
                ControlChangeEvent(cable, channel, note, velocity)
            }
            else -> null
        }

        // The post happens even for unrecognised packets, but the null check on the handler's
        // thread means the listener only sees decoded events.
        backHandle.post {
            message?.also { callback.onMessage(message) }
        }
    }
}
