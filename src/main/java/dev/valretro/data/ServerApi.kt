/*
 * Wraps the server's HTTP API in suspend functions that return decoded models. Each public method
 * builds a path, and `request` resolves it against the server URL and token, which come either
 * from `settings()` read at call time or from an explicit `AppSettings`. `call` then executes the
 * request on the IO dispatcher and converts any non-success status into `ApiException`, and `get`
 * decodes the returned text with `appJson`. `downloadPhoto` skips `call` so that it can stream
 * bytes to disk instead of reading them into a String.
 */
package dev.valretro.data

import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Client for the server API. Reads [settings] for each request unless explicit settings are given. */
class ServerApi(private val settings: () -> AppSettings) {

    /**
     * A single client is shared by every request. The read timeout limits each wait for incoming
     * data, not the whole transfer.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Validates a URL + token without touching stored settings; returns the server revision. */
    suspend fun check(serverUrl: String, token: String): Long =
        get("/api/revision", RevisionResponse.serializer(),
            AppSettings(serverUrl = serverUrl, token = token)).revision

    /** Asks the server at [cfg]'s address, with its token, whether it is set up. */
    suspend fun status(cfg: AppSettings): ServerStatus = get("/api/status", ServerStatus.serializer(), cfg)

    /**
     * Uses the current settings on every call, so a changed server URL or token applies to the
     * next request without rebuilding this object.
     */
    suspend fun revision(): Long = get("/api/revision", RevisionResponse.serializer()).revision
    suspend fun sync(): SyncResponse = get("/api/sync", SyncResponse.serializer())
    suspend fun photos(): PhotoList = get("/api/photos", PhotoList.serializer())
    suspend fun leagues(): List<League> = get("/api/sports/leagues", ListSerializer(League.serializer()))
    suspend fun teams(league: String): List<Team> =
        get("/api/sports/teams?league=$league", ListSerializer(Team.serializer()))

    suspend fun scores(teams: List<TeamRef>): List<Game> {
        // Each team becomes "league:id", so refs (nfl, 12) and (nba, 3) give "nfl:12,nba:3".
        val joined = teams.joinToString(",") { "${it.league}:${it.id}" }
        return get("/api/scores?teams=$joined", ListSerializer(Game.serializer()))
    }

    suspend fun weather(place: WeatherPlace, units: String): WeatherReport =
        get(
            "/api/weather?lat=${place.latitude}&lon=${place.longitude}&units=$units",
            WeatherReport.serializer(),
        )

    suspend fun searchPlaces(query: String): List<WeatherPlace> {
        // Form encoding turns a query such as "New York" into "New+York", and reserved characters
        // like "&" are percent-escaped.
        val q = URLEncoder.encode(query, "UTF-8")
        return get("/api/weather/search?q=$q", ListSerializer(WeatherPlace.serializer()))
    }

    suspend fun putEvent(event: Event) {
        val body = appJson.encodeToString(Event.serializer(), event).toRequestBody(JSON)
        // The body is the full event JSON, and the response text is discarded once the status has
        // been checked.
        call(request("/api/events/${event.id}").put(body).build())
    }

    suspend fun deleteEvent(id: String) {
        call(request("/api/events/$id").delete().build())
    }

    /**
     * Streams a photo to [dest] through a temporary ".part" file, checks that it decodes
     * as an image, then renames it into place.
     */
    suspend fun downloadPhoto(id: String, dest: File): Unit = withContext(Dispatchers.IO) {
        // This is executed directly rather than through `call`, so the body is never buffered as a
        // String.
        client.newCall(request("/api/photos/$id").get().build()).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw ApiException("Photo download failed (${resp.code})", resp.code)
            }
            val body = resp.body ?: throw ApiException("Empty photo response")
            // The temp file sits next to `dest`, so the later rename stays within one directory.
            val tmp = File(dest.parentFile, "${dest.name}.part")
            try {
                tmp.outputStream().use { output ->
                    body.byteStream().use { input -> input.copyTo(output) }
                }
                // Only the image header is parsed, so no bitmap memory is allocated. The reported
                // size is non-positive when the data can't be decoded.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(tmp.absolutePath, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    throw IOException("Invalid image received for photo $id")
                }
                if (!tmp.renameTo(dest)) {
                    // Rename failed: remove the existing file and try again.
                    if (dest.exists() && !dest.delete()) {
                        throw IOException("Couldn't replace photo $id")
                    }
                    if (!tmp.renameTo(dest)) {
                        throw IOException("Couldn't save photo $id")
                    }
                }
            } finally {
                // After a successful rename the temp file no longer exists, so this only cleans up
                // partial or rejected downloads.
                tmp.delete()
            }
        }
    }

    /**
     * The default `cfg` is evaluated on each call, not captured once.
     */
    private suspend fun <T> get(
        path: String,
        deser: DeserializationStrategy<T>,
        cfg: AppSettings = settings(),
    ): T {
        val text = call(request(path, cfg).get().build())
        return try {
            appJson.decodeFromString(deser, text)
        } catch (e: IllegalArgumentException) {
            throw ApiException("The server sent something unexpected. Is the address right?")
        }
    }

    private suspend fun call(request: Request): String = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val message = when (resp.code) {
                    401 -> "The access token was rejected"
                    404 -> "Not found on the server"
                    else -> "Server error ${resp.code}"
                }
                // The HTTP code travels with the exception so callers can tell a rejected token
                // (401) apart from other failures.
                throw ApiException(message, resp.code)
            }
            text
        }
    }

    private fun request(path: String, cfg: AppSettings = settings()): Request.Builder {
        val url = (cfg.serverUrl.trimEnd('/') + path).toHttpUrlOrNull()
            ?: throw ApiException("That server address isn't valid")
        return Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${cfg.token}")
    }

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}
