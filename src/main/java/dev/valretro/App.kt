package dev.valretro

import android.app.Application
import dev.valretro.data.AppContainer
import dev.valretro.data.SyncWorker

class App : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned before any activity can read it through appContainer, since reading a lateinit
        // property before assignment throws.
        container = AppContainer(this)
        SyncWorker.schedule(this)
    }
}
