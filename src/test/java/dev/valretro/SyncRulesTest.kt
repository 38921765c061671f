/*
 * Tests sync's rules below the UI: the pending-operation queue, when syncIfStale syncs, and the
 * errors ServerApi reports. Most tests run against an in-process HttpServer on a loopback port the
 * system picks. Its respond lambda is swapped per test, and every request is logged as "METHOD
 * path". quietRepository points the settings at that server and builds a Repository whose scope is
 * already cancelled, so the test drives sync() itself with runBlocking. The syncIfStale test uses
 * the stub server through pair() instead.
 */
package dev.valretro

import com.sun.net.httpserver.HttpServer
import dev.valretro.data.ApiException
import dev.valretro.data.AppSettings
import dev.valretro.data.Event
import dev.valretro.data.Repository
import dev.valretro.data.ServerApi
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules sync rests on: the pending queue, syncIfStale's triggers and ServerApi's errors. */
class SyncRulesTest : AppTest() {
    /** Answers each request with [respond]'s status and body, and logs "METHOD path". */
    private var respond: (String, String) -> Pair<Int, String> = { _, _ -> 404 to "" }
    /**
     * The handler runs on the server's own thread while the test reads the log, hence a
     * thread-safe list.
     */
    private val log = CopyOnWriteArrayList<String>()
    private val fake = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val request = "${exchange.requestMethod} ${exchange.requestURI}"
            log += request
            val (code, body) = respond(exchange.requestMethod, exchange.requestURI.path)
            val bytes = body.toByteArray()
            // -1 tells HttpExchange there is no body; otherwise the exact byte length is sent.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            // Closing the response stream ends the exchange.
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val fakeUrl = "http://127.0.0.1:${fake.address.port}"

    /**
     * stop(0) shuts down at once, with no grace period for open exchanges.
     */
    @After fun stopFake() = fake.stop(0)

    /**
     * An all-day event on a fixed date, whatever today is.
     */
    private fun event(id: String) = Event(id, "Event $id", "2026-12-16", "2026-12-17", allDay = true)

    /** A repository whose own launches never run, so each sync here is the test's. */
    private fun quietRepository(): Repository {
        // Set before the Repository is built, so its calls go to the in-process server with token
        // "t".
        container.settings.update { it.copy(serverUrl = fakeUrl, token = "t") }
        // A coroutine launched in a cancelled scope is cancelled before it starts, so the
        // repository's own background work never runs.
        return Repository(container.settings, container.store, container.api, CoroutineScope(Job().apply { cancel() }))
    }

    @Test fun aRejectedOpIsDroppedAndAFailedOneIsKeptWithTheRestInOrder() {
        var bFails = true
        // Event a gets 400, b gets 503 while bFails is set, and GET answers revision 2.
        respond = { method, path ->
            when {
                path == "/api/events/a" -> 400 to ""
                path == "/api/events/b" && bFails -> 503 to ""
                method == "GET" -> 200 to """{"revision": 2}"""
                else -> 200 to "{}"
            }
        }
        val repository = quietRepository()
        listOf("a", "b", "c").forEach { repository.saveEvent(event(it)) }
        // The first round sends a, which is dropped on 400, then b, which fails with 503 and stops
        // the round, so c is not sent.
        assertFalse(runBlocking { repository.sync() })
        assertEquals("Server error 503", repository.status.value.error)
        // The failed op and everything after it stay queued, in their order.
        assertEquals(listOf("b", "c"), container.store.loadPending().map { it.event.id })
        bFails = false
        assertTrue(runBlocking { repository.sync() })
        assertEquals(emptyList<String>(), container.store.loadPending())
        // c was sent once, and b twice, once in each round.
        assertEquals(listOf("PUT /api/events/a", "PUT /api/events/b", "PUT /api/events/b", "PUT /api/events/c"),
            log.filter { it.startsWith("PUT") })
    }

    @Test fun anEditMadeWhileTheServerAnswersStaysOverItsEvents() {
        lateinit var repository: Repository
        respond = { _, path ->
            if (path == "/api/sync") repository.saveEvent(event("mine"))
            200 to """{"revision": 4, "events": [{"id": "srv", "title": "Theirs", "start": "2026-12-16", "end": "2026-12-17", "allDay": true}]}"""
        }
        repository = quietRepository()
        assertTrue(runBlocking { repository.sync() })
        // After the server's data is applied, the edit made during the request is still there,
        // after the server's event.
        assertEquals(listOf("srv", "mine"), repository.snapshot.value.events.map { it.id })
    }

    @Test fun syncIfStaleSyncsOnlyForANewRevisionAMissingPhotoOrAfterAFailedCheck() {
        pair()
        val repository = container.repository
        fun check() = runBlocking { repository.syncIfStale() }
        // The first check syncs, which fills the snapshot with the server's three photos.
        check()
        val first = repository.snapshot.value
        assertEquals(3, first.photos.size)
        check()
        // With no new revision and no missing file, the check keeps the same snapshot object.
        assertSame(first, repository.snapshot.value)

        File(context.filesDir, "photos/lake.jpg").delete()
        check()
        // A missing photo file alone triggers a sync, which downloads the file again.
        assertNotSame(first, repository.snapshot.value)
        assertTrue(File(context.filesDir, "photos/lake.jpg").isFile)

        // Deleting through the server API gives a new revision, and the next check syncs down to
        // two events.
        stub.call("DELETE", "/api/events/srv-dinner")
        check()
        assertEquals(2, repository.snapshot.value.events.size)

        // With a wrong token the check fails and records the server's rejection.
        container.settings.update { it.copy(token = "wrong") }
        check()
        assertEquals("The access token was rejected", repository.status.value.error)
        pair()
        val before = repository.snapshot.value
        check()
        assertNull(repository.status.value.error)
        // The check after a failed one clears the error, yet keeps the same snapshot object,
        // because the server's data has not changed.
        assertSame(before, repository.snapshot.value)
    }

    @Test fun serverApiNamesEachFailure() {
        // ServerApi reads its settings through the lambda, so every call here goes to the
        // in-process server.
        val api = ServerApi { AppSettings(serverUrl = fakeUrl, token = "t") }
        fun failure(call: suspend () -> Unit) =
            runCatching { runBlocking { call() } }.exceptionOrNull() as ApiException
        // Each status maps to its own message, and the status is kept in code.
        for ((code, message) in listOf(401 to "The access token was rejected", 404 to "Not found on the server", 500 to "Server error 500")) {
            respond = { _, _ -> code to "" }
            val error = failure { api.revision() }
            assertEquals(message to code, error.message to error.code)
        }
        // A 200 answer that is not the expected JSON gets a message asking about the address.
        respond = { _, _ -> 200 to "<html>router login</html>" }
        assertEquals("The server sent something unexpected. Is the address right?", failure { api.revision() }.message)
        // status takes settings directly, and an unparsable address fails before any request is
        // sent.
        assertEquals("That server address isn't valid",
            failure { api.status(AppSettings(serverUrl = "not an address", token = "t")) }.message)
    }
}
