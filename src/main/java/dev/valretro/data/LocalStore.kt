/*
 * Stores the snapshot, scores, pending operations and weather as JSON files under one root
 * directory, with photos kept in a subdirectory. Each load and save pair hands its serializer to
 * the shared read and write helpers. Both helpers synchronize on the store instance, so calls from
 * different threads run one at a time.
 */
package dev.valretro.data

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/** File-backed cache of the app's state. */
class LocalStore(private val root: File) {
    /**
     * The photos directory is created when the store is constructed.
     */
    val photoDir: File = File(root, "photos").apply { mkdirs() }

    fun photoFile(id: String): File = File(photoDir, "$id.jpg")

    /**
     * A missing or undecodable file yields an empty Snapshot, whereas loadWeather returns null in
     * that case.
     */
    fun loadSnapshot(): Snapshot = read(SNAPSHOT, Snapshot.serializer()) ?: Snapshot()
    fun saveSnapshot(value: Snapshot) = write(SNAPSHOT, Snapshot.serializer(), value)

    fun loadScores(): List<Game> = read(SCORES, ListSerializer(Game.serializer())) ?: emptyList()
    fun saveScores(value: List<Game>) = write(SCORES, ListSerializer(Game.serializer()), value)

    fun loadPending(): List<PendingOp> = read(PENDING, ListSerializer(PendingOp.serializer())) ?: emptyList()
    fun savePending(value: List<PendingOp>) = write(PENDING, ListSerializer(PendingOp.serializer()), value)

    fun loadWeather(): WeatherReport? = read(WEATHER, WeatherReport.serializer())
    fun saveWeather(value: WeatherReport) = write(WEATHER, WeatherReport.serializer(), value)

    @Synchronized
    private fun <T> read(name: String, serializer: KSerializer<T>): T? {
        val f = File(root, name)
        if (!f.exists()) return null
        // Decoding errors such as corrupt JSON are swallowed, so they look the same as an absent
        // file.
        return runCatching { appJson.decodeFromString(serializer, f.readText()) }.getOrNull()
    }

    @Synchronized
    private fun <T> write(name: String, serializer: KSerializer<T>, value: T) {
        // The text is written to a temp file first, so the target file is only replaced once the
        // full value has been written.
        val tmp = File(root, "$name.tmp")
        tmp.writeText(appJson.encodeToString(serializer, value))
        if (!tmp.renameTo(File(root, name))) { // discard the temp file if the rename fails
            tmp.delete()
        }
    }

    private companion object {
        const val SNAPSHOT = "snapshot.json"
        const val SCORES = "scores.json"
        const val PENDING = "pending.json"
        const val WEATHER = "weather.json"
    }
}
