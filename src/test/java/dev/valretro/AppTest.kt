/*
 * The base for app-level tests under Robolectric on a landscape tablet screen. Each test gets a
 * fresh stub server through a JUnit rule, and an empty Compose rule that finds the UI of an
 * activity launched through the real launcher intent. Tests pair the settings with the stub,
 * launch the app, and then wait for text or labels. Pairing has to happen before launch so the app
 * starts past onboarding.
 */
package dev.valretro

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.valretro.data.AppContainer
import dev.valretro.data.AppSettings
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Drives the app as its launcher starts it, on a tablet screen, beside a fresh server stand-in whose
 * data [edit] may change.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
abstract class AppTest(edit: (String) -> String = { it }) {
    // The constructor's edit function goes to the stub, so a subclass can change the data the
    // server serves.
    @get:Rule val stub = StubServer(edit)
    // The rule is empty because the activity is started by ActivityScenario, not by the rule.
    @get:Rule val compose = createEmptyComposeRule()

    val context: Context get() = ApplicationProvider.getApplicationContext()
    // Read each time, so it is always the container of the application Robolectric has built.
    val container: AppContainer get() = context.appContainer

    /** Pairs with the stand-in and finishes onboarding, as the Server step and Finish would. */
    fun pair(change: (AppSettings) -> AppSettings = { it }) = container.settings.update {
        // The change is applied after the pairing fields are set, so a test can also override the
        // URL, the token or onboarded.
        change(it.copy(serverUrl = stub.url, token = stub.token, onboarded = true))
    }

    // The launcher's own intent is used so startup follows the real entry path. The !! fails the
    // test at once if the package has no launcher activity.
    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

    /** Pairs, starts the app and waits until the calendar shows the stand-in's events. */
    fun openCalendar(change: (AppSettings) -> AppSettings = { it }): ActivityScenario<MainActivity> {
        pair(change)
        // "Soccer practice" comes from the stub's event data. Its appearance shows that the first
        // load has reached the calendar.
        return launch().also { waitForText("Soccer practice") }
    }

    // waitUntil throws if no node has the text within 10 seconds. With substring set, any node
    // whose text contains the given text counts.
    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    // Finds icon-only controls by their content description, with the same 10-second limit.
    fun waitForLabel(label: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()
    }
}
