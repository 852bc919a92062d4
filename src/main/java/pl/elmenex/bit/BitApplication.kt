/*
 * Runs once per process before any activity. Koin starts with this context and module, and then
 * both a debug tree and a CrashlyticsTree receive every Timber log call.
 */
package pl.elmenex.bit

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import pl.elmenex.bit.util.CrashlyticsTree
import timber.log.Timber

/**
 * Starts the Koin container that every screen takes its view model from, and plants the log trees.
 */
class BitApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@BitApplication)
            modules(module)
        }
        Timber.plant(Timber.DebugTree())
        Timber.plant(CrashlyticsTree())
    }
}
