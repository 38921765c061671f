/*
 * A JUnit rule that starts the Python server script for each test. before writes an edited copy of
 * the stub's JSON data to a temp file, starts the process on a port the system picks, and reads
 * its URL from the first line it prints. after, or a test calling stop early to make the server
 * unreachable, kills it. call and sync let a test act as another client, sending the same bearer
 * token the app pairs with. The relative "stubs/" paths are resolved against the working directory
 * of the test run.
 */
package dev.valretro

import dev.valretro.data.SyncResponse
import dev.valretro.data.appJson
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource

/** Runs the home server stand-in, stubs/server.py, on a free port for one test; [edit] changes its data. */
class StubServer(private val edit: (String) -> String = { it }) : ExternalResource() {
    // Passed to the process with --token and sent as the bearer token, so the app and call use the
    // same secret.
    val token = "test-token"
    // Set only in before, so reading it earlier throws.
    lateinit var url: String
    private lateinit var process: Process
    private val client = OkHttpClient()

    override fun before() {
        // A temp file per test, so edit never changes the shared data file.
        val data = File.createTempFile("stub", ".json").apply { deleteOnExit() }
        data.writeText(edit(File("stubs/data.json").readText()))
        // Port 0 makes the system choose a free port, and the chosen address comes back on
        // standard output.
        process = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--token", token, "--data", data.path)
            .redirectErrorStream(true).start()
        // "Home server stand-in on <url> token <token>"
        url = process.inputStream.bufferedReader().readLine().split(" ")[4]
    }

    override fun after() = stop()

    // waitFor blocks until the process has ended, so the server is gone before the test goes on.
    fun stop() {
        process.destroy()
        process.waitFor()
    }

    /** Calls the stand-in as another client of the server would. */
    fun call(method: String, path: String, body: String? = null): String =
        client.newCall(
            Request.Builder().url(url + path).header("Authorization", "Bearer $token")
                .method(method, body?.toRequestBody()).build(),
        ).execute().use { it.body!!.string() }

    // Decodes with the app's own appJson settings, so a test sees the events as the app would.
    fun sync(): SyncResponse = appJson.decodeFromString(SyncResponse.serializer(), call("GET", "/api/sync"))
}
