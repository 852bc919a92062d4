/*
 * Base for tests that boot the real app under Robolectric with two shadows: MidiKeyboardShadow
 * answers USB reads from a queue that sendMidi fills, and StreamsSoundPool keeps stream IDs apart
 * from sound IDs. Before each test, io work is moved onto the calling thread and the queue is
 * emptied. After each test, the keyboard is detached and the recorder stopped, the scenarios are
 * closed, and Koin, the RxJava hooks and the billing test state are reset. Each helper drains the
 * main looper after acting, so assertions see its effects.
 */
package pl.elmenex.bit

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.SoundPool
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.KoinComponent
import org.koin.core.context.stopKoin
import org.koin.core.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import pl.elmenex.bit.mainActivity.MainActivity
import pl.elmenex.bit.recorder.Recorder
import pl.elmenex.bit.recorder.SoundPlayer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** USB bulk reads answered from [incoming], as a MIDI keyboard would send its packets. */
@Implements(UsbDeviceConnection::class)
class MidiKeyboardShadow : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray, length: Int, timeout: Int): Int {
        // Waits up to 20 ms and returns 0 bytes read if nothing arrives.
        val data = incoming.poll(20, TimeUnit.MILLISECONDS) ?: return 0
        data.copyInto(buffer)
        // The packet is copied from index 0 and its size is returned, 4 for a sendMidi packet.
        return data.size
    }

    companion object {
        /**
         * Static because the app opens the connection and Robolectric makes its shadow; it is
         * shared by all tests, so it is cleared before each one.
         */
        val incoming = LinkedBlockingQueue<ByteArray>()
    }
}

/** Sound IDs' streams numbered apart from them (sound ID + 100), and the streams stopped kept. */
@Implements(SoundPool::class)
class StreamsSoundPool : ShadowSoundPool() {
    val stopped = ArrayList<Int>()

    @Implementation(minSdk = 34)
    override fun _play(soundID: Int, left: Float, right: Float, priority: Int, loop: Int, rate: Float, playerIId: Int): Int {
        // The super call keeps ShadowSoundPool's play records, which wasResourcePlayed reads;
        // sound 1 then plays as stream 101.
        super._play(soundID, left, right, priority, loop, rate, playerIId)
        return soundID + 100
    }

    @Implementation
    fun stop(streamID: Int) { stopped.add(streamID) }
}

/** Runs the app as it joins itself (BitApplication's Koin module, MainActivity and its pages). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MidiKeyboardShadow::class, StreamsSoundPool::class])
abstract class AppTest : KoinComponent {
    lateinit var activity: MainActivity
    /**
     * Kept so that tearDown can close every scenario when a test launches more than once.
     */
    private val scenarios = ArrayList<ActivityScenario<MainActivity>>()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val sounds: StreamsSoundPool
        get() = Shadow.extract(ReflectionHelpers.getField<SoundPool>(get<SoundPlayer>(), "soundPool"))

    @Before
    fun ioOnCaller() {
        // Work scheduled on Schedulers.io() runs synchronously on the subscribing thread, so idle
        // sees its results.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        MidiKeyboardShadow.incoming.clear()
    }

    @After
    fun tearDown() {
        // Unplugging ends the MIDI reader thread, so it can't take the next test's packets.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        // Lets the detach receivers run before the recorder is stopped.
        idle()
        get<Recorder>().stop()
        scenarios.forEach { it.close() }
        stopKoin()
        RxJavaPlugins.reset()
        BillingClient.resetForTest()
    }

    fun launch(): MainActivity {
        scenarios += ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Sends the app to the background and brings it back. */
    fun leaveAndReturn() {
        // CREATED then RESUMED takes the activity through onPause and onStop, then onStart and
        // onResume.
        scenarios.last().moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        idle()
    }

    fun page(i: Int) {
        activity.findViewById<ViewPager>(R.id.tab_pager).currentItem = i
        idle()
    }

    inline fun <reified F : Fragment> screen(): View =
            activity.supportFragmentManager.fragments.first { it is F }.requireView()

    fun touch(v: View, action: Int) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        idle()
    }

    fun click(v: View) {
        v.performClick()
        idle()
    }

    /** Polls (up to 3 s of real time, for the recorder's tick thread) until [done]. */
    fun waitFor(done: () -> Boolean): Boolean {
        // 150 rounds of 20 ms sleeps make the 3 s; done is checked after each idle, so looper work
        // posted by other threads counts.
        repeat(150) {
            idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Plugs in a USB MIDI keyboard (audio class, MIDI streaming subclass, one bulk IN endpoint). */
    fun plugMidiKeyboard(): UsbDevice {
        // Endpoint address 0x81 has the USB direction bit 0x80 set, which makes endpoint 1 an IN
        // endpoint with 64-byte packets.
        val iface = UsbInterface(0, 0, "MIDI", 1, 3, 0).apply { setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0))) }
        val config = UsbConfiguration(1, "config", 0, 0).apply { setInterfaces(arrayOf(iface)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "maker", "keys", "1",
                arrayOf(config), "1", false, false, true, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader::class.java))
        val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
        // Registered with permission granted, so no permission request is involved.
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        // onNewIntent is protected, so the attach intent is delivered by reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent::class.java,
                        Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)))
        idle()
        return device
    }

    /** A 4-byte USB-MIDI packet: code index, status, note, velocity. */
    fun sendMidi(code: Int, note: Int, velocity: Int) {
        // The status is the code shifted into the high nibble: code 0x9 gives 0x90, a note-on on
        // the first channel.
        MidiKeyboardShadow.incoming.put(byteArrayOf(code.toByte(), (code shl 4).toByte(), note.toByte(), velocity.toByte()))
    }
}
