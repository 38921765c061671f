/*
 * Covers the teams, photos, display and home-screen parts of the settings page. The stub's data is
 * edited so that a Premier League team takes the id "lal", which an NBA team also has, so teams
 * must be told apart by league as well as id. tap scrolls before clicking, because the page
 * scrolls. switchFor finds a switch through the semantics tree, since switches carry no text to
 * match. followed reads the saved teams as "league:id" strings.
 */
package dev.valretro

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.valretro.data.SettingsStore
import dev.valretro.ui.Mono
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 10 to 12 and 14: teams, photos, display and home-screen settings. Manchester City shares the Lakers' id. */
class SettingsTest : AppTest({ it.replace("\"id\": \"mci\"", "\"id\": \"lal\"") }) {
    // Hands back openCalendar's result unchanged, which the tests use to recreate the activity or
    // reach it.
    private fun openSettings() = openCalendar().also {
        compose.onNodeWithContentDescription("Settings").performClick()
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** The switch that follows a setting's title. */
    private fun switchFor(title: String): SemanticsNodeInteraction {
        // parent!! throws if the title node is the root.
        val label = compose.onNodeWithText(title).performScrollTo().fetchSemanticsNode()
        // Keeps the siblings from the title onward, so only controls after the title are searched.
        val row = label.parent!!.children.dropWhile { it.id != label.id }
        // The first clickable sibling with no text is taken as the switch.
        val switch = row.first { SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config }
        // Matched by semantics id, because the switch has no text or description of its own.
        return compose.onNode(SemanticsMatcher("switch for $title") { it.id == switch.id })
    }

    /** Team tiles scroll inside their own grid, so the page is scrolled to show the grid first. */
    private fun tapTeam(abbr: String) {
        compose.onNodeWithText("Photos").performScrollTo()
        tap(abbr)
    }

    // For example "nba:lal".
    private fun followed() = container.settings.value.teams.map { "${it.league}:${it.id}" }

    @Test fun teamsAreFollowedByLeagueAndIdAndTheirScoresFetched() {
        openSettings()
        waitForText("LAL")
        tapTeam("LAL")
        // Search is by text: "gs" keeps one team and hides another.
        compose.onNodeWithText("Search teams").performScrollTo().performTextInput("gs")
        compose.onNodeWithText("Boston Celtics").assertDoesNotExist()
        compose.onNodeWithText("Golden State Warriors").assertExists()
        // The field now shows "gs", which is how it is found to clear it.
        compose.onNodeWithText("gs").performTextReplacement("")
        tap("Premier League")
        waitForText("Arsenal")
        tapTeam("ARS")
        // Because of the edited data this tile saves as "epl:lal", next to the NBA team "nba:lal".
        tapTeam("MCI")
        // Teams are kept in the order they were followed.
        assertEquals(listOf("nba:lal", "epl:ars", "epl:lal"), followed())
        // Tapping it again removes only "epl:lal", so league and id together pick the team.
        tapTeam("MCI")
        assertEquals(listOf("nba:lal", "epl:ars"), followed())
        // Scores are fetched for the followed teams; the ids are those in the stub's data.
        compose.waitUntil(10_000) { container.repository.scores.value.map { it.id }.toSet() == setOf("nba-1", "nba-2", "epl-1") }
        // The followed NBA tile is found by its name together with its Selected state.
        compose.onNode(hasText("Los Angeles Lakers") and SemanticsMatcher.expectValue(SemanticsProperties.Selected, true)).performClick()
        assertEquals(listOf("epl:ars"), followed())
        compose.waitUntil(10_000) { container.repository.scores.value.map { it.id } == listOf("epl-1") }
    }

    @Test fun photosShowTheServerLinkAndCountsRetryMissingFilesAndSeeAnUnreachableServer() {
        openCalendar()
        // A saved photo is deleted before Settings opens, so it has to be downloaded again.
        File(context.filesDir, "photos/lake.jpg").delete()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithContentDescription("QR code for ${stub.url}/photos").assertExists()
        waitForText("3 photos on the server, 3 saved on this calendar.")
        // Afterwards the file is on disk again and the button reads "Refresh saved photos".
        tap("Retry photo downloads")
        waitForText("Refresh saved photos")
        assertTrue(File(context.filesDir, "photos/lake.jpg").isFile)
        stub.stop()
        // With the server stopped, the Compose clock is moved six seconds so timed work on the
        // page runs without a real wait.
        compose.mainClock.advanceTimeBy(6_000)
        waitForText("Can't reach the server right now.")
        compose.onNodeWithText("Refresh saved photos").assertDoesNotExist()
    }

    @Test fun displayChoicesShowAtOnceAndAreKept() {
        val scenario = openSettings()
        tap("Light")
        compose.waitForIdle()
        // Mono.isLight follows the chosen appearance as soon as the UI is idle.
        assertTrue(Mono.isLight)
        tap("Dark")
        compose.waitForIdle()
        assertFalse(Mono.isLight)
        compose.onNodeWithText("Alex, or The Parkers").performScrollTo().performTextInput("The Parkers")
        // The last chosen option wins for this group; the saved values below show it sets
        // photoSeconds to 60, while idleMinutes stays 10.
        tap("10 minutes")
        tap("1 minute")
        compose.onNodeWithText("1 minute").assertIsSelected()
        switchFor("Quiet hours").performClick()
        tap("From 10 PM")
        // Hour 11 with PM gives 23:00, which is 23 * 60 = 1380 minutes.
        compose.onNodeWithContentDescription("for hour").performTextReplacement("11")
        compose.onNodeWithText("PM").performClick()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Until 7 AM").assertExists()
        switchFor("24-hour clock").performClick()
        // Turning the 24-hour clock on rewrites the quiet-hours label in that format.
        compose.onNodeWithText("From 23:00").assertExists()
        switchFor("Start weeks on Monday").performClick()

        // A new SettingsStore reads what was written, so this proves the values were stored and
        // not only held in memory.
        val saved = SettingsStore(context).value
        assertEquals(listOf("dark", "The Parkers", 10, 60, true, 23 * 60, true, true),
            with(saved) { listOf(appearance, householdName, idleMinutes, photoSeconds, quietEnabled, quietStart, use24h, weekStartsMonday) })
        // The choices must also survive the activity being recreated.
        scenario.recreate()
        compose.onNodeWithText("From 23:00").assertExists()
        compose.onNodeWithContentDescription("Calendar").performClick()
        compose.onNodeWithText(", The Parkers", substring = true).assertExists()
        assertTrue(compose.onNodeWithText("Monday").fetchSemanticsNode().boundsInRoot.left <
            compose.onNodeWithText("Sunday").fetchSemanticsNode().boundsInRoot.left)
    }

    @Test fun theHomeSwitchTogglesTheHomeAliasAndSetupCanRunAgain() {
        val scenario = openSettings()
        val alias = ComponentName(context, "dev.valretro.HomeAlias")
        switchFor("Open automatically").performClick()
        // The switch turns on the "HomeAlias" component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.packageManager.getComponentEnabledSetting(alias))
        // Turning it on also opens the system's home settings, seen as the next activity the
        // shadow records.
        scenario.onActivity { assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(it).nextStartedActivity?.action) }
        switchFor("Open automatically").performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.packageManager.getComponentEnabledSetting(alias))
        // Running setup again brings back the welcome screen.
        tap("Run setup again")
        compose.onNodeWithText("Welcome to Kiwi Calendar").assertExists()
    }
}
