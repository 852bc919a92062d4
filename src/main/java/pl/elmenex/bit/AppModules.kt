/*
 * Declares the app's Koin dependency graph; the JvmName annotation names the generated Java class
 * AppModules. Single entries are built lazily once and shared, factory entries are rebuilt on
 * every request, and viewModel entries follow the Android ViewModel lifecycle, with each get()
 * resolved by type from this graph.
 */
@file:JvmName("AppModules")

package pl.elmenex.bit

import android.media.AudioManager
import android.media.SoundPool
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import pl.elmenex.bit.analytics.AnalyticsTracker
import pl.elmenex.bit.analytics.FirebaseAnalyticsTracker
import pl.elmenex.bit.billing.BillingClientConnector
import pl.elmenex.bit.billing.BillingClientFactory
import pl.elmenex.bit.billing.DefaultBillingClientFactory
import pl.elmenex.bit.billing.RxBillingRepository
import pl.elmenex.bit.billing.Wrapper
import pl.elmenex.bit.editor.RhythmEditorPresenter
import pl.elmenex.bit.editor2.EditorViewModel
import pl.elmenex.bit.editor2.FileImporter
import pl.elmenex.bit.mainActivity.MainActivityPresenter
import pl.elmenex.bit.mainActivity.ratedialog.RateMePresenter
import pl.elmenex.bit.midi.UsbDeviceManager
import pl.elmenex.bit.recorder.ActivityStartStore
import pl.elmenex.bit.recorder.EventBus
import pl.elmenex.bit.recorder.FileDb
import pl.elmenex.bit.recorder.Recorder
import pl.elmenex.bit.recorder.Sequencer
import pl.elmenex.bit.recorder.SoundPlayer
import pl.elmenex.bit.settings.settingsscreen.SettingsViewModel
import pl.elmenex.bit.util.FileStore

val module = module {
    // The pool plays at most 10 sounds at once on the music stream, and being inside a single, it
    // is shared by every consumer of SoundPlayer.
    single { SoundPlayer(get(), SoundPool(10, AudioManager.STREAM_MUSIC, 0), 1.0f) }
    single { Recorder() }
    // FileStore is not registered itself, so FileDb and ActivityStartStore each wrap a separate
    // FileStore instance.
    single { FileDb(FileStore(get())) }
    single { Sequencer(get(), get(), get()) }
    single { ActivityStartStore(FileStore(get())) }
    single { EventBus() }
    // Binding to the interface type lets get() requests for BillingClientFactory resolve to this
    // object.
    single<BillingClientFactory> { DefaultBillingClientFactory }
    single { RxBillingRepository(Wrapper(BillingClientConnector(get(), get()))) }
    single<AnalyticsTracker> { FirebaseAnalyticsTracker(get()) }

    // Each request builds a fresh instance here rather than reusing one.
    factory { UsbDeviceManager(get()) }
    factory { FileImporter(get()) }

    viewModel { MainActivityPresenter(get(), get(), get()) }
    viewModel { RhythmEditorPresenter(get()) }
    viewModel { EditorViewModel(get(), get(), get(), get()) }
    viewModel { RateMePresenter(get(), get()) }
    viewModel { SettingsViewModel(get(), get(), get()) }
}
