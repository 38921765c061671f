/*
 * Keeps `AppSettings` in memory as a StateFlow, loading it once from SharedPreferences when the
 * store is constructed. Each `update` changes the in-memory state first, then writes the whole
 * object back as JSON.
 */
package dev.valretro.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet

/** Persists [AppSettings] as one JSON blob in SharedPreferences and exposes a StateFlow. */
class SettingsStore(context: Context) {

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * `load()` runs during initialization, so `prefs` must be declared above this line.
     */
    private val state = MutableStateFlow(load())
    val flow: StateFlow<AppSettings> = state.asStateFlow()
    val value: AppSettings get() = state.value

    fun update(transform: (AppSettings) -> AppSettings) {
        // `updateAndGet` applies `transform` atomically and may rerun it under contention.
        // `apply()` writes to disk asynchronously.
        val next = state.updateAndGet(transform)
        prefs.edit().putString(KEY, appJson.encodeToString(AppSettings.serializer(), next)).apply()
    }

    private fun load(): AppSettings {
        // Missing or undecodable data falls back to default settings.
        val raw = prefs.getString(KEY, null) ?: return AppSettings()
        return runCatching { appJson.decodeFromString(AppSettings.serializer(), raw) }
            .getOrDefault(AppSettings())
    }

    private companion object {
        const val KEY = "settings"
    }
}
