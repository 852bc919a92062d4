/*
 * Robolectric tests of MidiReader turning USB MIDI bulk reads into MidiListener callbacks. read()
 * gives the reader an endpoint and a connection whose bulkTransfer returns one queued byte array
 * per call. It then starts the reader thread and drains the main looper until the expected number
 * of events arrive or two seconds pass. Each event is recorded as its class name plus toString, so
 * tests compare plain strings. tearDown clears running and queues an empty read, so a reader
 * blocked in take() wakes and can see the flag.
 */
package pl.elmenex.bit.midi

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.os.Handler
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class MidiReaderTest {
    private val reads = LinkedBlockingQueue<ByteArray>()
    private val got = ArrayList<String>()
    private val reader = MidiReader(Handler(Looper.getMainLooper()), object : MidiListener {
        override fun onConnected() {}
        override fun onMessage(command: MidiEvent) { got.add("${command.javaClass.simpleName} $command") }
    })

    private fun read(vararg packets: IntArray, count: Int): List<String> {
        reader.endpoint = UsbEndpoint(0x81, 2, 64, 0)
        // each array is what one bulkTransfer returns
        reader.connection = object : UsbDeviceConnection(null) {
            // Blocks until the test queues data, then reports that array's length as the number of
            // bytes read.
            override fun bulkTransfer(e: UsbEndpoint?, b: ByteArray, l: Int, t: Int): Int =
                reads.take().also { it.copyInto(b) }.size
        }
        packets.forEach { p -> reads.put(ByteArray(p.size) { p[it].toByte() }) }
        // A daemon thread cannot keep the JVM alive if it is still blocked after the test.
        reader.isDaemon = true
        reader.start()
        val end = System.currentTimeMillis() + 2000
        while (got.size < count && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One more wait and drain lets any surplus event arrive, so the equality check also
        // catches extra messages.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
        return got
    }

    @After
    fun tearDown() {
        reader.running = false
        reads.put(ByteArray(0))
        stopKoin()
    }

    @Test
    fun packetSplitAcrossReads() {
        // The second packet's header and status end the first read and its data bytes come in the
        // next, so the reader must carry a partial packet across reads. The expected strings hold
        // the code index (9), the channel from the status's low nibble (0x91 gives 1), the note
        // and the velocity.
        val out = read(intArrayOf(0x09, 0x90, 60, 100, 0x09, 0x91), intArrayOf(62, 80), count = 2)
        assertEquals(listOf("NoteOnEvent 9 [0][60][100]", "NoteOnEvent 9 [1][62][80]"), out)
    }

    @Test
    fun packetKinds() {
        // The all-zero packet must yield nothing. 0x19 still means code index 9, and its note-on
        // with velocity 0 must come out as NoteOffEvent 8 on channel 3. The 0x0F and 0x0A packets
        // must yield nothing, since only four events are expected.
        val out = read(intArrayOf(0, 0, 0, 0, 0x19, 0x93, 60, 0, 0x08, 0x80, 61, 64),
            intArrayOf(0x0B, 0xB2, 7, 127, 0x0F, 0xF8, 0, 0, 0x0A, 0xA0, 60, 5, 0x09, 0x90, 64, 127), count = 4)
        assertEquals(listOf("NoteOffEvent 8 [3][60][0]", "NoteOffEvent 8 [0][61][64]",
            "ControlChangeEvent 11 [2][7][127]", "NoteOnEvent 9 [0][64][127]"), out)
    }
}
