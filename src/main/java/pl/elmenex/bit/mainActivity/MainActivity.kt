/*
 * Hosts the app's tabbed screen in a ViewPager: keys, editor and, on phones only, settings. It is
 * wired to MainActivityPresenter through LiveData streams. Screen events jump to the first tab, ad
 * requests show the interstitial if one is loaded, and remind events open the rating dialog. Page
 * selections flow back to the presenter, which decides whether an ad is due.
 */
package pl.elmenex.bit.mainActivity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.tabs.TabLayout
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import pl.elmenex.bit.R
import pl.elmenex.bit.editor.EditorFragment
import pl.elmenex.bit.editor2.KeyboardFragment
import pl.elmenex.bit.mainActivity.ratedialog.RateMeDialogFragment
import pl.elmenex.bit.settings.settingsscreen.SettingsFragment
import pl.elmenex.bit.midi.UsbDeviceManager
import pl.elmenex.bit.util.EmptyPageChangeListener
import timber.log.Timber

class MainActivity : AppCompatActivity() {

    private val usbHelper: UsbDeviceManager by inject()
    private val presenter: MainActivityPresenter by viewModel()
    private val tab_pager by lazy { findViewById<ViewPager>(R.id.tab_pager) }
    private val tabs by lazy { findViewById<TabLayout>(R.id.tabs) }
    /**
     * Built on first use by loadAd in onCreate; reloading from onAdClosed keeps a fresh ad ready
     * after each showing.
     */
    private val intrasitialAd: InterstitialAd by lazy {
        val ad = InterstitialAd(this)
        ad.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
        ad.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                loadAd()
            }
        })
        ad
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_window)
        // Phones lock to portrait and tablets to landscape, each following the sensor within that
        // orientation.
        requestedOrientation = if (isTablet()) {
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        setupViewPager(tab_pager)

        // Keeps up to two pages on each side alive, so with three tabs every fragment stays
        // created while swiping.
        tab_pager.offscreenPageLimit = 2
        tabs.setupWithViewPager(tab_pager)

        loadAd()

        // Both setup screens live on tab 0; NORMAL leaves the current tab as it is.
        presenter.screenEvents.observe(this) {
            when (it) {
                MainActivityPresenter.Screen.SOUNDSETUP -> tab_pager.currentItem = 0
                MainActivityPresenter.Screen.MIDISETUP -> tab_pager.currentItem = 0
                else -> {}
            }
        }

        presenter.adRequests.observe(this) {
            Timber.d("showing ad")
            // A request that arrives before the ad has loaded is dropped, not queued.
            if (intrasitialAd.isLoaded) {
                intrasitialAd.show()
            }
        }

        presenter.remindEvents.observe(this) {
            RateMeDialogFragment().show(supportFragmentManager, RateMeDialogFragment::class.java.simpleName)
        }

        tab_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = EmptyPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels)
            override fun onPageScrollStateChanged(state: Int) = EmptyPageChangeListener.onPageScrollStateChanged(state)
            // Only selections reach the presenter. On a phone's three tabs, selecting position 2
            // (settings) may request an ad; a tablet has two tabs, so position 2 never occurs
            // there.
            override fun onPageSelected(position: Int) = presenter.onPageChanged(position)
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Hands every new intent to the USB device manager together with this activity.
        usbHelper.attach(intent, this)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start; the presenter limits the reminder check to its first call.
        presenter.initialize()
    }

    private fun setupViewPager(viewPager: ViewPager) {
        val fragmentManager = supportFragmentManager
        val adapter = TabPagerAdapter(fragmentManager)
        // Insertion order fixes tab positions: KEYS 0, EDITOR 1, SETTINGS 2.
        adapter.addFragment(KeyboardFragment(), "KEYS")
        adapter.addFragment(EditorFragment(), "EDITOR")
        if (!isTablet()) {
            adapter.addFragment(SettingsFragment(), "SETTINGS")
        }
        viewPager.adapter = adapter
    }

    private fun isTablet(): Boolean {
        return resources.getBoolean(R.bool.isTablet)
    }

    private fun loadAd() {
        Timber.d("loading ad")
        val adRequest = AdRequest.Builder().build()
        intrasitialAd.loadAd(adRequest)
    }
}
