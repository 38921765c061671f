/*
 * Checks that events and photos come down from the stub server by three routes: the start of a
 * paired activity with its revision-check loop, the "Sync now" button in Settings, and the
 * periodic SyncWorker. Another client's changes are made with stub.call, then the test waits for
 * the counts or titles to change.
 */
package dev.valretro

import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import dev.valretro.data.SyncWorker
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 3: events and photos come from the server, by the activity's loops, "Sync now" and the worker. */
class SyncTest : AppTest() {
    /**
     * A timed event in UTC, used as the body of PUT requests to the server.
     */
    private val newEvent = """{"title": "Piano lesson", "start": "2026-12-16T10:00:00Z", "end": "2026-12-16T11:00:00Z"}"""

    @Test fun startingPairedSyncsAndSettingsShowsTheCountsAndSyncsNow() {
        openCalendar()
        // After opening, the three server photos are on disk, named as on the server.
        assertEquals(setOf("garden.jpg", "lake.jpg", "sunset.jpg"), File(context.filesDir, "photos").list()!!.toSet())
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("3 events and 3 photos saved on this calendar", substring = true)
        // Added as another client of the server; the counts stay at 3 until "Sync now" is pressed.
        stub.call("PUT", "/api/events/srv-piano", newEvent)
        compose.onNodeWithText("Sync now").performClick()
        waitForText("4 events and 3 photos saved on this calendar", substring = true)
    }

    @Test fun anEventChangedOnTheServerShowsAfterTheNextRevisionCheck() {
        openCalendar()
        stub.call("PUT", "/api/events/srv-soccer", newEvent.replace("Piano lesson", "Soccer final"))
        // Runs two minutes of main-looper time at once, so the activity's revision check comes due
        // and picks up the change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        waitForText("Soccer final")
    }

    @Test fun theAppSchedulesAPeriodicWorkerThatSyncs() {
        // The app enqueues the worker as unique work under SyncWorker.NAME, so exactly one entry
        // exists, and periodicityInfo shows it repeats.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SyncWorker.NAME).get().single()
        assertNotNull(work.periodicityInfo)
        assertTrue(work.state == WorkInfo.State.ENQUEUED || work.state == WorkInfo.State.RUNNING)
        pair()
        // Built outside WorkManager, so doWork can be called and awaited directly.
        val worker = TestListenableWorkerBuilder<SyncWorker>(context).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(3, container.repository.snapshot.value.events.size)
    }
}
