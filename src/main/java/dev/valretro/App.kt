/*
 * Builds the shared AppContainer once when the process starts, then schedules background sync with
 * it. The extension property gives any Context that container.
 */
package dev.valretro

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import dev.valretro.data.AppContainer
import dev.valretro.data.SyncWorker

class App : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        SyncWorker.schedule(this)
    }

    // WorkManager starts on demand with this, when SyncWorker.schedule first asks for it.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}

/**
 * The cast needs the application to be App, and the container is only set once App.onCreate has
 * run.
 */
val Context.appContainer: AppContainer
    get() = (applicationContext as App).container
