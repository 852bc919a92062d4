/*
 * Runs the app under Robolectric as a program. JUnit creates the class and calls start without
 * arguments, so main passes the screen choice in a system property. main then runs the class
 * through JUnitCore and exits with its result. start sets the qualifiers, launches MainActivity
 * and drains the main looper before it reads the tabs and draws the window.
 */
package pl.elmenex.bit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pl.elmenex.bit.mainActivity.MainActivity
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app as a program (not a test: surefire's patterns don't match it). Robolectric is
 * the Android host: the real BitApplication and MainActivity boot, the tab titles are printed and
 * the window is drawn into target/screenshot-<phone|tablet>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        // Any value other than tablet gets the phone qualifiers but still names the file: foo
        // gives screenshot-foo.png.
        val screen = System.getProperty("app.screen", "phone")
        // Set before launch, so the activity is created under these qualifiers.
        RuntimeEnvironment.setQualifiers(if (screen == "tablet") "w1280dp-h800dp-land-mdpi" else "w411dp-h891dp-port-mdpi")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                shadowOf(Looper.getMainLooper()).idle()
                val tabs = activity.findViewById<TabLayout>(R.id.tabs)
                println("Tabs: " + (0 until tabs.tabCount).joinToString(" ") { tabs.getTabAt(it)!!.text.toString() })
                val window = activity.window.decorView
                val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
                window.draw(Canvas(bitmap))
                val file = File("target/screenshot-$screen.png").absoluteFile
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: $file")
            }
        }
        // Koin refuses a second startKoin while one is running, so it is stopped once the scenario
        // has closed.
        stopKoin()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("app.screen", args.firstOrNull() ?: "phone")
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            // runClasses prints nothing itself, so failures are printed here.
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
