/*
 * Builds the app's shared data objects once, in the order they depend on each other: settings and
 * the file store first, then the server client and the repository that uses all three on a
 * process-wide scope.
 */
package dev.valretro.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The app's single set of data objects, built once by App. */
class AppContainer(context: Context) {
    /** Lives as long as the process, so work launched here outlasts any screen. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val settings = SettingsStore(context)
    val store = LocalStore(context.filesDir)
    /**
     * The client gets a function instead of a snapshot, so each call it makes can read the current
     * settings.
     */
    val api = ServerApi { settings.value }
    val repository = Repository(settings, store, api, scope)
}
