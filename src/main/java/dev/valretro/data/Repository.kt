package dev.valretro.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.abs

/**
 * Edits are merged locally at once and queued as pending ops (upsert/delete), and sync() pushes
 * them first, then takes whatever the server holds. Photos are downloaded on first sight and kept.
 */
class Repository(
    private val settings: SettingsStore,
    private val store: LocalStore,
    private val api: ServerApi,
    private val scope: CoroutineScope,
) {
    private val mutex = Mutex()

    /**
     * Seeded from disk so the calendar shows the last state before the first sync.
     */
    private val _snapshot = MutableStateFlow(store.loadSnapshot())
    val snapshot = _snapshot.asStateFlow()

    private val pending = MutableStateFlow(store.loadPending())

    private val _scores = MutableStateFlow(store.loadScores())

    /** Games for the followed teams. */
    val scores = _scores.asStateFlow()

    /** When the scores in [scores] were fetched; 0 while empty. Session-only. */
    private val _scoresFetchedAt = MutableStateFlow(0L)
    val scoresFetchedAt = _scoresFetchedAt.asStateFlow()

    /**
     * lastSuccess starts from the stored snapshot's sync time.
     */
    private val _status = MutableStateFlow(SyncStatus(lastSuccess = _snapshot.value.syncedAt))
    val status = _status.asStateFlow()

    /** Latest weather for the chosen place; null while there is none. */
    private val _weather = MutableStateFlow(store.loadWeather())
    val weather = _weather.asStateFlow()

    fun launchSync() {
        scope.launch { sync() }
    }

    /** Returns true on success. */
    suspend fun sync(): Boolean = mutex.withLock {
        // Unpaired devices return false without touching status.
        if (!settings.value.isPaired) return false
        _status.update { it.copy(running = true) }
        val error = try {
            pushPending()
            val remote = api.sync()
            val photos = syncPhotos(remote.photos)
            // Ops still queued, such as edits made while api.sync() was in flight, are replayed
            // over the server events so they stay visible until pushed.
            val snapshot = Snapshot(remote.revision, applyOps(remote.events, pending.value), photos, System.currentTimeMillis())
            store.saveSnapshot(snapshot)
            _snapshot.value = snapshot
            null
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops instead of being reported
            // as an unreachable server.
            throw error
        } catch (error: Exception) {
            error.message ?: "Couldn't reach the server"
        }
        _status.update {
            it.copy(running = false, lastSuccess = if (error == null) System.currentTimeMillis() else it.lastSuccess, error = error)
        }
        error == null
    }

    /** Syncs only when the snapshot is over a day old, a cached photo is missing or truncated,
     *  the server revision changed or ops are pending. */
    suspend fun syncIfStale() {
        if (!settings.value.isPaired) return
        val current = _snapshot.value
        val revision = try {
            api.revision()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Same framing as [sync], so both paths report an unreachable server identically.
            _status.update { it.copy(error = e.message ?: "Couldn't reach the server") }
            return
        }
        // A photo file under 100 bytes is a truncated transfer.
        val cacheIntact = current.syncedAt.let { System.currentTimeMillis() - it <= DAY_MS } &&
            current.photos.all { store.photoFile(it.id).let { file -> file.isFile && file.length() >= 100L } }
        // With nothing to sync, an error left by an earlier failed revision check is cleared.
        if (!cacheIntact || revision != current.revision || pending.value.isNotEmpty()) sync() else if (_status.value.error != null) _status.update { it.copy(error = null) }
    }

    fun saveEvent(event: Event) = enqueue(PendingOp(delete = false, event = event))

    fun deleteEvent(event: Event) = enqueue(PendingOp(delete = true, event = event))

    /**
     * Fetches live scores for the followed teams. Deliberately lenient: un-paired or no teams chosen
     * empties [scores], and a failed fetch leaves it as it was.
     */
    suspend fun refreshScores() {
        val current = settings.value
        if (!current.isPaired || current.teams.isEmpty()) {
            _scores.value = emptyList()
            // Reset to 0 to match the empty list.
            _scoresFetchedAt.value = 0
            store.saveScores(emptyList()) // never serve a stale reading on the next boot
            return
        }
        try {
            val fetched = api.scores(current.teams)
            _scores.value = fetched
            _scoresFetchedAt.value = System.currentTimeMillis()
            store.saveScores(fetched)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Keep whatever is on screen.
        }
    }

    /**
     * Fetches the current weather for the chosen place. Deliberately lenient, like [refreshScores]:
     * no pairing or a failed fetch just leaves the last reading where it was.
     */
    suspend fun refreshWeather() {
        val current = settings.value
        val saved = current.weatherPlace ?: run {
            // Forget the place, forget the forecast.
            _weather.value = null
            return
        }
        if (!current.isPaired) return
        // Drop a cached report for a different place or unit system rather than show stale figures.
        _weather.value?.let { shown ->
            if (!shown.matches(saved, current.units)) _weather.value = null
        }
        try {
            // fetchedAt is stamped with the local clock when the reply arrives.
            val fetched = api.weather(saved, current.units).copy(fetchedAt = System.currentTimeMillis())
            _weather.value = fetched
            store.saveWeather(fetched)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Keep the last reading.
        }
    }

    /** Fire-and-forget counterpart of [launchSync]. */
    fun launchWeatherRefresh() {
        scope.launch { refreshWeather() }
    }

    /**
     * Merge immediately so the calendar reflects the tap before the network answers, then push.
     * Every mutation persists both files and launches a sync on the repository's scope; the pending
     * ops are the retry queue.
     */
    private fun enqueue(op: PendingOp) {
        // The queue holds at most one op per event id, and the newest wins: a save followed by a
        // delete of the same event leaves only the delete.
        pending.update { it.filterNot { queued -> queued.event.id == op.event.id } + op }
        // Compute from the live value in one transform, so an in-flight sync finishing mid-tap can't
        // swallow the edit.
        _snapshot.update { it.copy(events = applyOps(it.events, listOf(op))) }
        scope.launch {
            // Persist the queue as well, so an edit the server never saw survives process death.
            store.savePending(pending.value)
            store.saveSnapshot(_snapshot.value)
            sync()
        }
    }

    private suspend fun pushPending() {
        for (op in pending.value) {
            try {
                if (op.delete) api.deleteEvent(op.event.id) else api.putEvent(op.event)
            } catch (error: ApiException) {
                // A 5xx or other failure aborts the loop, leaving this op and the ones after it
                // queued in their original order.
                if (error.code !in 400..499) throw error
                // A 4xx will not succeed on retry and would wedge sync forever: drop the op; the
                // next sync replaces the optimistic state.
            }
            // Each op is removed and persisted right after it is sent, so a crash mid-loop resends
            // at most the op in flight.
            pending.update { it - op }
            store.savePending(pending.value)
        }
    }

    /** Diff the file set against the metadata: remove orphans, download what is missing or truncated. */
    private suspend fun syncPhotos(remote: List<Photo>): List<Photo> {
        val keepIds = remote.mapTo(HashSet()) { it.id }
        store.photoDir.listFiles()?.forEach { file ->
            if (file.extension == "jpg" && file.nameWithoutExtension !in keepIds) file.delete()
            if (file.extension == "part") file.delete() // leftovers of an interrupted download
        }
        remote.forEach { photo ->
            val file = store.photoFile(photo.id)
            // Anything under 100 bytes cannot be a photo; it is a truncated transfer.
            if (!file.isFile || file.length() < 100L) {
                // A failed download is ignored and the photo stays listed; syncIfStale later sees
                // the file missing or short and syncs again.
                runCatching { api.downloadPhoto(photo.id, file) }
            }
        }
        return remote
    }

    private companion object {
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms. The final Long operand makes the last
         * multiplication Long.
         */
        const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}

private fun applyOps(events: List<Event>, ops: List<PendingOp>): List<Event> {
    if (ops.isEmpty()) return events
    val map = LinkedHashMap<String, Event>()
    events.forEach { map[it.id] = it }
    // Ops apply in list order, so the last op for an id wins; new ids append after existing
    // events.
    ops.forEach { if (it.delete) map.remove(it.event.id) else map[it.event.id] = it.event }
    return map.values.toList()
}

internal fun WeatherReport.matches(place: WeatherPlace, units: String): Boolean {
    val lat = latitude
    val lon = longitude
    return lat != null && lon != null && this.units == units &&
        abs(lat - place.latitude) < 0.011 &&
        abs(lon - place.longitude) < 0.011
}
